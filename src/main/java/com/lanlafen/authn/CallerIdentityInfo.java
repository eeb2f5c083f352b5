package com.lanlafen.authn;

import lombok.Builder;

/**
 * Immutable caller identity fields, constructible through the Lombok-generated builder.
 */
@Builder
public record CallerIdentityInfo(
        String arn,
        String accountId,
        String userId,
        String assumedRole,
        String sessionName
) {
}

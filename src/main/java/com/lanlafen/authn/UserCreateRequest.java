/*
 * Immutable field set for creating a user, filled through the Lombok builder; any component may be
 * left null.
 */
package com.lanlafen.authn;

import java.util.List;

import lombok.Builder;

@Builder
public record UserCreateRequest(
        String uid,
        String firstName,
        String lastName,
        List<String> apps,
        String emailTemplateId,
        List<String> groups)
{

}

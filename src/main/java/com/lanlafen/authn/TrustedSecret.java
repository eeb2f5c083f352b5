/*
 * Pairs an issuer with the Secrets Manager secret name it is trusted through; Lombok generates the
 * constructor, getters, equals and hashCode.
 */
package com.lanlafen.authn;

import javax.annotation.Nonnull;

import lombok.Data;

/**
 * Contains a trusted secret name
 * 
 */
@Data
public class TrustedSecret {
    @Nonnull
    private final String issuer;
    @Nonnull
    private final String secretName;
}

/*
 * Holds one row of the `user_external_system_identity` table, with the system type, channel and
 * entity id that `CustomScopeMapper` reads. Lombok generates the getters, setters, `equals`,
 * `hashCode`, `toString` and a builder.
 */
package com.gm.keycloak.token.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Table;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@Table(name = "user_external_system_identity")
public class UserExternalSystemIdentityEntity {

    /**
     * The type and channel columns are capped at 50 characters. The entity id column declares no
     * length.
     */
    @Column(name = "external_system_type", length = 50)
    private String externalSystemType;

    @Column(name = "external_system_channel", length = 50)
    private String externalSystemChannel;

    @Column(name = "external_system_entity_id")
    private String externalSystemEntityId;

    /**
     * Gives code that maps query rows an empty instance to fill.
     */
    public UserExternalSystemIdentityEntity() {
    }


    public UserExternalSystemIdentityEntity(String externalSystemType, String externalSystemChannel, String externalSystemEntityId) {
        this.externalSystemType = externalSystemType;
        this.externalSystemChannel = externalSystemChannel;
        this.externalSystemEntityId = externalSystemEntityId;
    }

}

/*
 * Adds user identifiers as extra claims to Keycloak OIDC tokens and to the token response:
 * `profile_id` is always the user's id, while `cust_id` and `guid` come from the
 * `user_external_system_identity` table. Both `setClaim` overloads put `profile_id` and then hand
 * the same claim map to `queryExternalSystemId`, which runs a native SQL query through the
 * session's JPA connection. `create` builds a mapper model that points back to this provider by
 * its id.
 */
package com.gm.keycloak.token;

import com.gm.keycloak.token.entity.UserExternalSystemIdentityEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.ClientSessionContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.oidc.OIDCLoginProtocol;
import org.keycloak.protocol.oidc.mappers.AbstractOIDCProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenResponseMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAttributeMapperHelper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.TokenIntrospectionTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;

public class CustomScopeMapper extends AbstractOIDCProtocolMapper implements OIDCAccessTokenMapper, OIDCIDTokenMapper,
        UserInfoTokenMapper, TokenIntrospectionTokenMapper, OIDCAccessTokenResponseMapper {
    private static final Logger log = Logger.getLogger(CustomScopeMapper.class);
    /**
     * Filled once by the static block at class load and returned as-is for every mapper instance.
     */
    private static final List<ProviderConfigProperty> configProperties;

    /**
     * The id that models built by `create` store as their mapper type, so those models resolve to
     * this class.
     */
    public static final String PROVIDER_ID = "oidc-id-mapper";

    public CustomScopeMapper() {
    }

    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    public String getId() {
        return PROVIDER_ID;
    }

    public String getDisplayType() {
        return "Third-part system Id";
    }

    public String getDisplayCategory() {
        return "Token mapper";
    }

    public String getHelpText() {
        return "Add PID, cust_id,guid";
    }

    /**
     * Fills the token response's extra claims in the same way as the `IDToken` overload below.
     */
    protected void setClaim(AccessTokenResponse accessTokenResponse, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
        log.infof("Create Claim ********** ");
        UserModel user = userSession.getUser();
        accessTokenResponse.getOtherClaims().put("profile_id", user.getId());
        queryExternalSystemId(accessTokenResponse.getOtherClaims(), user.getId(), keycloakSession);

    }

    protected void setClaim(IDToken token, ProtocolMapperModel mappingModel, UserSessionModel userSession, KeycloakSession keycloakSession, ClientSessionContext clientSessionCtx) {
        log.infof("Create Claim ********** ");
        UserModel user = userSession.getUser();
        token.getOtherClaims().put("profile_id", user.getId());
        queryExternalSystemId(token.getOtherClaims(), user.getId(), keycloakSession);

    }

    /**
     * Reads every identity row for the user and copies the ids of two known system types into
     * claims. If the user has no rows, the map keeps only `profile_id`. Rows of other types are
     * ignored.
     */
    private void queryExternalSystemId(Map<String, Object> otherClaims, String id, KeycloakSession session){
        JpaConnectionProvider provider =
                session.getProvider(JpaConnectionProvider.class);
        //Get EntityManager
        EntityManager entityManager = provider.getEntityManager();
        Query nativeQuery = entityManager.createNativeQuery("select external_system_type ,external_system_channel , external_system_entity_id  from user_external_system_identity uesi where user_entity_id = :profileId ",UserExternalSystemIdentityEntity.class);
        nativeQuery.setParameter("profileId", id);
        // The result list is raw, so each element is treated as the entity type without a check.
        List<UserExternalSystemIdentityEntity> resultList = nativeQuery.getResultList();


        // The query has no ORDER BY, so if two rows share a type, whichever comes last overwrites
        // the claim.
        for (UserExternalSystemIdentityEntity entity : resultList) {
            if(null != entity.getExternalSystemType() &&  "CARS".equals(entity.getExternalSystemType())){
                otherClaims.put("cust_id", entity.getExternalSystemEntityId());
            }

            if(null != entity.getExternalSystemType() &&  "CDP".equals(entity.getExternalSystemType())){
                otherClaims.put("guid", entity.getExternalSystemEntityId());
            }
        }

    }
    static {
        // `addIncludeInTokensConfig` adds the include-in-token switches that admins set for this
        // mapper.
        configProperties = new ArrayList<>();
        OIDCAttributeMapperHelper.addIncludeInTokensConfig(configProperties, CustomScopeMapper.class);
    }

    /**
     * Only the enabled flags are written, each as "true"; a disabled flag leaves its key absent.
     * For example, `create("ids", true, false, false, false)` yields a config holding only the
     * access-token key.
     */
    public static ProtocolMapperModel create(String name, boolean accessToken, boolean idToken, boolean userInfo, boolean introspectionEndpoint) {
        ProtocolMapperModel mapper = new ProtocolMapperModel();
        mapper.setName(name);
        mapper.setProtocolMapper(PROVIDER_ID);
        mapper.setProtocol(OIDCLoginProtocol.LOGIN_PROTOCOL);
        Map<String, String> config = new HashMap<>();
        if (accessToken) {
            config.put(OIDCAttributeMapperHelper.INCLUDE_IN_ACCESS_TOKEN, "true");
        }

        if (idToken) {
            config.put(OIDCAttributeMapperHelper.INCLUDE_IN_ID_TOKEN, "true");
        }

        if (userInfo) {
            config.put(OIDCAttributeMapperHelper.INCLUDE_IN_USERINFO, "true");
        }

        if (introspectionEndpoint) {
            config.put(OIDCAttributeMapperHelper.INCLUDE_IN_INTROSPECTION, "true");
        }

        mapper.setConfig(config);
        return mapper;
    }

}

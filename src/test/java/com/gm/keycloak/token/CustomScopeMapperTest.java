/*
 * Tests that CustomScopeMapper adds a user's profile_id and external system ids to each OIDC token
 * type, but only to the types its config turns on. A JPA persistence unit named "test" is filled
 * with identity rows once, and a shared mocked session hands its EntityManager to the mapper. Each
 * test then builds a model with CustomScopeMapper.create and calls the transform methods on an
 * empty token.
 */
package com.gm.keycloak.token;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.connections.jpa.JpaConnectionProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.ProtocolMapperModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.protocol.ProtocolMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenMapper;
import org.keycloak.protocol.oidc.mappers.OIDCAccessTokenResponseMapper;
import org.keycloak.protocol.oidc.mappers.OIDCIDTokenMapper;
import org.keycloak.protocol.oidc.mappers.TokenIntrospectionTokenMapper;
import org.keycloak.protocol.oidc.mappers.UserInfoTokenMapper;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class CustomScopeMapperTest {
    /**
     * Expected claims for u1: the CARS row becomes cust_id and the CDP row becomes guid. The row
     * with a null system (x-1) and u2's row must not appear.
     */
    private static final Map<String, Object> U1_CLAIMS = Map.of("profile_id", "u1", "cust_id", "c-1", "guid", "g-1");
    /**
     * Deep stubs let any chained call on the session return a mock. Only
     * getProvider(JpaConnectionProvider) is wired, in database(), so all tests share this one
     * static session.
     */
    private static final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    private final ProtocolMapper mapper = new CustomScopeMapper();

    @BeforeAll
    static void database() throws Exception {
        // The table is created from a SQL resource and then filled, inside one transaction. It is
        // committed before any test runs, so the mapper's queries see the rows.
        EntityManager entityManager = Persistence.createEntityManagerFactory("test").createEntityManager();
        entityManager.getTransaction().begin();
        entityManager.createNativeQuery(new String(CustomScopeMapperTest.class
                .getResourceAsStream("/user_external_system_identity.sql").readAllBytes())).executeUpdate();
        entityManager.createNativeQuery("insert into user_external_system_identity values ('u1', 'CARS', 'app', 'c-1'),"
                + " ('u1', 'CDP', 'app', 'g-1'), ('u1', null, 'app', 'x-1'), ('u2', 'CDP', 'app', 'g-2')").executeUpdate();
        entityManager.getTransaction().commit();
        JpaConnectionProvider jpa = mock(JpaConnectionProvider.class);
        when(jpa.getEntityManager()).thenReturn(entityManager);
        // doReturn sets up the stub without calling getProvider on the deep-stub mock while
        // stubbing.
        doReturn(jpa).when(session).getProvider(JpaConnectionProvider.class);
    }

    private static UserSessionModel userSession(String userId) {
        // With deep stubs, getUser() returns a mock user, so only its id needs stubbing. That id
        // is the key the mapper looks up.
        UserSessionModel userSession = mock(UserSessionModel.class, RETURNS_DEEP_STUBS);
        when(userSession.getUser().getId()).thenReturn(userId);
        return userSession;
    }

    @Test
    void keycloakLoadsTheMapperThatCreateNames() {
        ProtocolMapperModel model = CustomScopeMapper.create("ids", true, false, true, false);
        // The test passes only if a ServiceLoader provider of type CustomScopeMapper reports the
        // same id that create writes into the model. Without that match, Keycloak could not
        // resolve the model to this mapper.
        assertTrue(ServiceLoader.load(ProtocolMapper.class).stream().filter(provider -> provider.type() == CustomScopeMapper.class)
                .anyMatch(provider -> provider.get().getId().equals(model.getProtocolMapper())));
        // Flags set to false add no config key at all, rather than the value "false".
        assertEquals(Map.of("access.token.claim", "true", "userinfo.token.claim", "true"), model.getConfig());
    }

    @Test
    void claimsLandInEachTokenTheMapperIsOnFor() {
        ProtocolMapperModel model = CustomScopeMapper.create("ids", true, true, true, true);
        UserSessionModel u1 = userSession("u1");
        assertEquals(U1_CLAIMS, ((OIDCAccessTokenMapper) mapper)
                .transformAccessToken(new AccessToken(), model, session, u1, null).getOtherClaims());
        assertEquals(U1_CLAIMS, ((OIDCIDTokenMapper) mapper)
                .transformIDToken(new IDToken(), model, session, u1, null).getOtherClaims());
        assertEquals(U1_CLAIMS, ((UserInfoTokenMapper) mapper)
                .transformUserInfoToken(new AccessToken(), model, session, u1, null).getOtherClaims());
        assertEquals(U1_CLAIMS, ((TokenIntrospectionTokenMapper) mapper)
                .transformIntrospectionToken(new AccessToken(), model, session, u1, null).getOtherClaims());
    }

    @Test
    void userWithNoRowsGetsProfileIdAloneAndSwitchedOffTokenGetsNothing() {
        // u3 has no rows, so only profile_id is emitted. The second flag turns off the ID token,
        // so u1 then gets an empty claim map.
        assertEquals(Map.of("profile_id", "u3"), ((OIDCIDTokenMapper) mapper).transformIDToken(new IDToken(),
                CustomScopeMapper.create("ids", true, true, true, true), session, userSession("u3"), null).getOtherClaims());
        assertEquals(Map.of(), ((OIDCIDTokenMapper) mapper).transformIDToken(new IDToken(),
                CustomScopeMapper.create("ids", true, false, true, true), session, userSession("u1"), null).getOtherClaims());
    }

    @Test
    void accessTokenResponseIsOfferedAndGetsTheClaims() {
        assertTrue(mapper.getConfigProperties().stream().anyMatch(property -> property.getName().equals("access.tokenResponse.claim")));
        ProtocolMapperModel model = CustomScopeMapper.create("ids", false, false, false, false);
        // This relies on the model's config map being mutable. The token-response flag has no
        // create parameter and is set by hand here.
        model.getConfig().put("access.tokenResponse.claim", "true");
        assertEquals(U1_CLAIMS, ((OIDCAccessTokenResponseMapper) mapper).transformAccessTokenResponse(
                new AccessTokenResponse(), model, session, userSession("u1"), null).getOtherClaims());
    }
}

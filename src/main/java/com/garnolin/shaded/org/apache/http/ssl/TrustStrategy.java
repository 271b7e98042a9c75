package com.garnolin.shaded.org.apache.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Strategy to be used for determining trust in certificate-based identity.
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted without
     * consulting the trust manager configured in the actual SSL context.
     * This method can be used to override the standard JSSE certificate
     * verification process.
     * <p>
     * Please note that, if this method returns {@code false}, the trust
     * manager configured in the SSL context will be invoked to perform
     * the verification process.
     *
     * @param chain the peer certificate chain.
     * @param authType the authentication type used.
     * @return {@code true} if the certificate can be trusted without
     * verification by the trust manager, {@code false} otherwise.
     *
     * @throws CertificateException thrown if the certificate is not trusted or invalid.
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

}

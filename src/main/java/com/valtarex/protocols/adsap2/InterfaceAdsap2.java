package com.valtarex.protocols.adsap2;

/**
 * Values shared by the ADSAP2 server, client and messages.
 */
public interface InterfaceAdsap2
{
	/**
	 * The cipher suites allowed by default on ADSAP2 connections, for RSA certificates.
	 */
	String[] ADSAP2_CIPHERS = {"TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"};
}

/*
 * Computes the server URLs on every read, so a changed museum.server property applies from the
 * next access on.
 */
package com.calvonex.smart.kz.m.base

/**
 * The museum server's address: the system property museum.server, else this machine.
 */
val BASE_URL: String
    get() = System.getProperty("museum.server", "http://localhost:8080/")

val BASE_URL_MAP: String
    get() = BASE_URL + "map/"

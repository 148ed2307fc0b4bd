/*
 * Build-time switches and the server origin.
 */
package br.com.dorbezo.transporte.motoboy;

final class BuildOptions {
    static final boolean PLAY = false;
    static final boolean ALLOW_LOCAL_HTTP = false;

    static final String ORIGIN = "https://transporte.example";
}

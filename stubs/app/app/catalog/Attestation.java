// Stand-in for device attestation (a platform integrity service that these machines lack).
// No provider is available here, so there is never a token and provision sends none.
package app.catalog;

public final class Attestation {
    private Attestation() {}

    /** The attestation token for provision, or null when the device cannot attest. */
    public static String token() {
        return null;
    }
}

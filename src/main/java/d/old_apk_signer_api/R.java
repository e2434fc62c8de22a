package d.old_apk_signer_api;

public final class R
{
    private R() {}
}

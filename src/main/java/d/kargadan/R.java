package d.kargadan;

public final class R
{
    private R() {}
}

package d.pc2;

public final class R
{
    private R() {}
}

/*
 * Shared instance whose totalMemory always returns the fixed constant 2,000,000.
 */
package quavetro;

public class Runtime
{
    private static Runtime currentRuntime = new Runtime();

    public static Runtime getRuntime()
    {
        return currentRuntime;
    }

    private static final long TOTAL_MEMORY = 2000000L;

    public long totalMemory()
    {
        return TOTAL_MEMORY;
    }

}

/*
 * Returns its string argument unchanged, and the class cannot be instantiated.
 */
package es.zensavia.transport.a;

final class a$b
{

    private a$b()
    {
    }

    static String I(String value)
    {
        return value;
    }
}

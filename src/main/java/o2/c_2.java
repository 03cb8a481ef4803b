/*
 * Declares an abstract class that has no members of its own.
 */
package o2;

public abstract class c_2
{
}

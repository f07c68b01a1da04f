/*
 * Empty final subclass of x in package kotlin.j, adding no members.
 */
package kotlin.j;

public final class m_2 extends x {
}

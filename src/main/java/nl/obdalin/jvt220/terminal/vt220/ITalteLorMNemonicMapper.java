/*
 * Records character translations and takes an enter-key behavior setting as a string.
 */
package nl.obdalin.jvt220.terminal.vt220;

public interface ITalteLorMNemonicMapper
{

    void map(String character, String translated);

    void setEnterKeyBehavior(String behavior);

}

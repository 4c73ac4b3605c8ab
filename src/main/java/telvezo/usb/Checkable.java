/*
 * Declares one package-private boolean query, isActive, for implementers in this package.
 */
package telvezo.usb;

interface Checkable
{

	boolean isActive();
}

/*
 * Declares an empty package-private interface with no members.
 */
package telvezo.usb;

interface UsbMarker
{
}

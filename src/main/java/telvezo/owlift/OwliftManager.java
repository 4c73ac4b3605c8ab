/*
 * Keeps one process-wide manager over a UsbLogin, caching an OwliftUsbDevice wrapper for each
 * attached UsbDevice and opening devices on request. refreshDevices brings the owlDevices cache in
 * line with the USB list. connect stores the caller's DeviceSelector in listener, which
 * UsbSelectorAdapter consults while UsbLogin.openDevice picks a device, and then starts the chosen
 * wrapper and loads its header. registerDevice and unregisterDevice maintain activeDevices, and
 * shutdown closes the USB manager and stops every device still listed there.
 */
package telvezo.owlift;

import android.content.Context;
import android.content.ContextWrapper;

import telvezo.usb.UsbDevice;
import telvezo.usb.UsbException;
import telvezo.usb.UsbLogin;

import java.util.ArrayList;

public final class OwliftManager {

    public interface DeviceSelector {

        OwliftUsbDevice select(OwliftUsbDevice.DeviceList devices);

    }

    /**
     * Static and assigned by the constructor; start, stop, refreshDevices, shutdown and setGuid do
     * nothing or return null when it is null, and connect throws IllegalStateException.
     */
    private static UsbLogin usbManager;
    private static OwliftManager instance;

    private DeviceSelector listener;
    private OwliftUsbDevice.DeviceList owlDevices = new OwliftUsbDevice.DeviceList(2);
    private OwliftUsbDevice.DeviceList activeDevices = new OwliftUsbDevice.DeviceList(2);
    private Object lock = new Object();

    private OwliftManager(Context context) throws OwliftException {
        try {
            usbManager = UsbLogin.open(context);
        } catch (UsbException e) {
            throw new OwliftException(e);
        }
    }

    public static OwliftManager getInstance(Context context) throws OwliftException
    {
        // Lazy singleton: the context is used only to build the first instance, and later calls
        // ignore it.
        return (instance != null) ? instance : (instance = new OwliftManager(context));
    }

    /**
     * Starts the underlying USB manager and passes it the GUID.
     */
    public void start()
    {
        if (usbManager != null) {
            usbManager.initialize();
            setGuid(OwliftInfo.getKey());
        }
    }

    /**
     * Stops the underlying USB manager.
     */
    public void stop()
    {
        if (usbManager != null) {
            usbManager.stop();
        }
    }

    /**
     * Returns the owlDevices list itself, so callers see later refreshes; returns null when there
     * is no manager or the USB list is null.
     */
    public OwliftUsbDevice.DeviceList refreshDevices() {
        OwliftUsbDevice.DeviceList result = null;

        // delete detached devices
        if (usbManager != null) {
            UsbDevice.DeviceList col = usbManager.getDevices();
            if (col != null) {
                int index = owlDevices.size();

                // Walks backwards so removing index-1 never shifts an entry that is not yet
                // checked; with three cached devices it checks positions 2, then 1, then 0.
                for (; index > 0; --index) {
                    boolean exist = false;

                    for (UsbDevice usbDev : col)
                        if (usbDev.equals(owlDevices.get(index - 1).getUsbDevice())) {
                            exist = true; break;
                        }

                    if (!exist) owlDevices.remove(index - 1);
                }

                // create new devices
                for (index = 0; index < col.size(); ++index)
                    if (findDevice(col.get(index)) == null) {
                        // Wraps only a USB device that has no cached wrapper yet, so existing
                        // wrappers keep their identity across refreshes.
                        UsbDevice dev = col.get(index);
                        OwliftUsbDevice od = new OwliftUsbDevice(this, dev);
                        owlDevices.add(od);
                    }

                result = owlDevices;
            }

        }

        return result;

    }

    private OwliftUsbDevice findDevice(UsbDevice usbDev) {

        for (OwliftUsbDevice device : owlDevices) {
            UsbDevice usbDevTmp = device.getUsbDevice();

            if ((usbDevTmp != null) && usbDevTmp.equals(usbDev)) {
                return device;
            }

        }

        return null;

    }


    void registerDevice(OwliftUsbDevice dev) {
        activeDevices.add(dev);
    }

    void unregisterDevice(OwliftUsbDevice dev) {
        activeDevices.remove(dev);
    }

    public void shutdown()
    {
        if (usbManager != null) {
            usbManager.close();
            synchronized (lock) {
                if (!activeDevices.isEmpty()) {
                    // Stops a copy of activeDevices, so the loop stays valid even if a stop() call
                    // changes the list.
                    ArrayList<OwliftUsbDevice> devs = new ArrayList<OwliftUsbDevice>(activeDevices.size());
                    devs.addAll(activeDevices);
                    for (OwliftUsbDevice dev : devs)
                        dev.stop();
                }
            }
        }
    }

    /**
     * Inner class that reads the manager's listener: it refreshes the wrappers, lets the listener
     * choose, and returns the chosen UsbDevice only if it is among the devices offered, otherwise
     * null.
     */
    class UsbSelectorAdapter implements UsbLogin.DeviceSelector {

        @Override
        public UsbDevice select(UsbDevice.DeviceList devices)
        {
            if ((listener != null) && (devices != null)) {
                OwliftUsbDevice.DeviceList owldevs = refreshDevices();

                OwliftUsbDevice dev = listener.select(owldevs);
                if (dev == null) {
                    return null;
                }

                for (int index = 0; index < devices.size(); ++index)
                    if (devices.get(index).equals(dev.getUsbDevice())) {
                        return dev.getUsbDevice();
                    }
            }

            return null;
        }

    }

    public OwliftUsbDevice connect(ContextWrapper contextWrapper, long timeoutMSecWaitUntilDeviceFound, DeviceSelector cb) throws OwliftException
    {
        if (usbManager != null) {
            listener = cb;
            try {
                // openDevice is given the timeout and a UsbSelectorAdapter, which consults the
                // listener stored just above.
                UsbDevice dev = usbManager.openDevice(contextWrapper, timeoutMSecWaitUntilDeviceFound, new UsbSelectorAdapter());
                OwliftUsbDevice ret = findDevice(dev);
                // Reuses the cached wrapper when there is one; a wrapper made here is not added to
                // owlDevices.
                if (ret == null) ret = new OwliftUsbDevice(this, dev);
                // start runs before loadHeader; any UsbException in this block is rethrown wrapped
                // in an OwliftException.
                ret.start();
                ret.loadHeader();
                return ret;
            } catch (UsbException e)
            {
                throw new OwliftException(e);
            }
        }
        else throw new IllegalStateException();
    }

    /**
     * Hands the key to UsbLogin; start calls this right after initialize.
     */
    void setGuid(byte[] guid) {
        if (usbManager != null)
            usbManager.setKey(guid);
    }

    @Override
    protected void finalize()
    {
        shutdown();
    }

}

package telvezo.owlift;

import android.content.Context;
import android.content.ContextWrapper;

import telvezo.usb.UsbDevice;
import telvezo.usb.UsbException;
import telvezo.usb.UsbLogin;

import java.util.ArrayList;

/**
 * Process-wide singleton. usbManager is static and is set by the constructor.
 */
public final class OwliftManager {

    public interface DeviceSelector {

        OwliftDevice2 select(OwliftDevice2.DeviceList devices);

    }

    private static UsbLogin usbManager;
    private static OwliftManager instance;

    private DeviceSelector listener;
    private OwliftDevice2.DeviceList owlDevices = new OwliftDevice2.DeviceList(2);
    private OwliftDevice2.DeviceList activeDevices = new OwliftDevice2.DeviceList(2);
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
        // The context matters only on first creation; later calls return the existing instance and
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
            // The GUID is passed only after the USB manager has started.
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
     * Syncs owlDevices with the USB manager: drops wrappers whose device vanished and adds one per
     * new device. Returns the live internal list, or null when there is no manager or device list.
     */
    public OwliftDevice2.DeviceList refreshDevices() {
        OwliftDevice2.DeviceList result = null;

        // delete detached devices
        if (usbManager != null) {
            UsbDevice.DeviceList col = usbManager.getDevices();
            if (col != null) {
                int index = owlDevices.size();

                // Walks backwards so removing index - 1 does not shift entries still to be
                // visited.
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
                        UsbDevice dev = col.get(index);
                        OwliftDevice2 od = new OwliftDevice2(this, dev);
                        owlDevices.add(od);
                    }

                result = owlDevices;
            }

        }

        return result;

    }

    private OwliftDevice2 findDevice(UsbDevice usbDev) {

        for (OwliftDevice2 device : owlDevices) {
            UsbDevice usbDevTmp = device.getUsbDevice();

            if ((usbDevTmp != null) && usbDevTmp.equals(usbDev)) {
                return device;
            }

        }

        return null;

    }


    void registerDevice(OwliftDevice2 dev) {
        activeDevices.add(dev);
    }

    void unregisterDevice(OwliftDevice2 dev) {
        activeDevices.remove(dev);
    }

    public void shutdown()
    {
        if (usbManager != null) {
            usbManager.close();
            // Iterates over a copy, because dev.stop() unregisters the device from activeDevices
            // while this loop runs.
            synchronized (lock) {
                if (!activeDevices.isEmpty()) {
                    ArrayList<OwliftDevice2> devs = new ArrayList<OwliftDevice2>(activeDevices.size());
                    devs.addAll(activeDevices);
                    for (OwliftDevice2 dev : devs)
                        dev.stop();
                }
            }
        }
    }

    /**
     * Lets the DeviceSelector choose among refreshed wrappers. The choice is returned only if its
     * USB device is among those offered; otherwise null.
     */
    class UsbSelectorAdapter implements UsbLogin.DeviceSelector {

        @Override
        public UsbDevice select(UsbDevice.DeviceList devices)
        {
            if ((listener != null) && (devices != null)) {
                OwliftDevice2.DeviceList owldevs = refreshDevices();

                OwliftDevice2 dev = listener.select(owldevs);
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

    public OwliftDevice2 connect(ContextWrapper contextWrapper, long timeoutMSecWaitUntilDeviceFound, DeviceSelector cb) throws OwliftException
    {
        if (usbManager != null) {
            listener = cb;
            try {
                // cb replaces any earlier selector and is consulted through the adapter during
                // connect.
                UsbDevice dev = usbManager.openDevice(contextWrapper, timeoutMSecWaitUntilDeviceFound, new UsbSelectorAdapter());
                OwliftDevice2 ret = findDevice(dev);
                if (ret == null) ret = new OwliftDevice2(this, dev);
                // start() opens the native instance that loadHeader reads through, so it must come
                // first.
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

/*
 * Base for functions tied to one OwliftUsbDevice, which is set once at construction; subclasses
 * supply stop(), and FunctionList is an ArrayList of them created with a starting capacity.
 */
package telvezo.owlift;

import java.util.ArrayList;

public abstract class OwliftFunction {

    private OwliftUsbDevice device;

    OwliftFunction(OwliftUsbDevice dev) {
        this.device = dev;
    }

    OwliftUsbDevice getDevice() {
        return device;
    }

    abstract void stop();


    public static class FunctionList extends ArrayList<OwliftFunction> {

        private static final long serialVersionUID = 1L;


        public FunctionList(int capacity) {
            super(capacity);
        }

    }

}

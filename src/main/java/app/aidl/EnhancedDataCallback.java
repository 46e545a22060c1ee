/*
 * Defines a binder callback that answers a single request with a string. The Stub registers itself
 * under a fixed descriptor so that local callers get the object directly, and onTransact serves
 * remote calls by checking the token, calling getMessage and writing a no-exception marker before
 * the string.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface EnhancedDataCallback extends IInterface {
    String getMessage();

    abstract class Stub extends Binder implements EnhancedDataCallback {
        public Stub() {
            this.attachInterface(this, "com.mcs.aidl.IEnhancedDataCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.mcs.aidl.IEnhancedDataCallback");
                    return true;
                // Code 1 is the interface's only method, and the caller must have written the same
                // interface token first or enforceInterface rejects the call.
                case 1:
                    data.enforceInterface("com.mcs.aidl.IEnhancedDataCallback");
                    String message = this.getMessage();
                    reply.writeNoException();
                    reply.writeString(message);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}

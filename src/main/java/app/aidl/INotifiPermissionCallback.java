/*
 * Receives a two-outcome result over binder. The Stub registers under a fixed descriptor, and
 * onTransact maps transaction code 1 to onSuccess and code 2 to onError, reading the error's int
 * code and then its message from the parcel. Any other code goes to the default Binder handling.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INotifiPermissionCallback extends IInterface {
    void onSuccess();

    void onError(int code, String message);

    abstract class Stub extends Binder implements INotifiPermissionCallback {
        public Stub() {
            this.attachInterface(this, "com.mcs.aidl.INotifiPermissionCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.mcs.aidl.INotifiPermissionCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.mcs.aidl.INotifiPermissionCallback");
                    this.onSuccess();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.mcs.aidl.INotifiPermissionCallback");
                    // The sender must write the int before the string, because Java evaluates
                    // these two reads left to right.
                    this.onError(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}

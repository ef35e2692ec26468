/*
 * Stand-in for the Sina Weibo client's SSO AIDL interface (com.sina.sso.RemoteSSO), which no
 * registry serves: a plain AIDL-shaped interface with the members the app calls. The Weibo
 * client's service answers with its package and the SSO activity to start.
 */
package com.sina.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteSSO extends IInterface {
	String getPackageName() throws RemoteException;

	String getActivityName() throws RemoteException;

	/** Local-side stub, as aidl generates it. */
	abstract class Stub extends Binder implements RemoteSSO {
		private static final String DESCRIPTOR = "com.sina.sso.RemoteSSO";
		static final int TRANSACTION_getPackageName = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getActivityName = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object when the service runs in this process, else a proxy over the binder. */
		public static RemoteSSO asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof RemoteSSO) {
				return (RemoteSSO) local;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getPackageName:
				data.enforceInterface(DESCRIPTOR);
				String packageName = getPackageName();
				reply.writeNoException();
				reply.writeString(packageName);
				return true;
			case TRANSACTION_getActivityName:
				data.enforceInterface(DESCRIPTOR);
				String activityName = getActivityName();
				reply.writeNoException();
				reply.writeString(activityName);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements RemoteSSO {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public String getPackageName() throws RemoteException {
				return call(TRANSACTION_getPackageName);
			}

			@Override
			public String getActivityName() throws RemoteException {
				return call(TRANSACTION_getActivityName);
			}

			private String call(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

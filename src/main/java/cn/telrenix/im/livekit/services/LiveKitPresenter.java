/*
 * Connects call screens to LiveKitModel: each method starts one request and, when it completes,
 * forwards the outcome to the view. A successful outcome goes to a matching success callback, and
 * anything else goes to onRequestError with the message. The view is held weakly and every
 * callback returns silently once the view has been collected, so a closed screen gets nothing.
 */
package cn.telrenix.im.livekit.services;

import com.chat.base.net.IRequestResultListener;

import java.lang.ref.WeakReference;

public class LiveKitPresenter implements ILiveKitContract.ILivePresenter {
    /**
     * Weak so a pending request does not keep a finished view alive.
     */
    private final WeakReference<ILiveKitContract.ILiveView> liveViewWeakReference;

    public LiveKitPresenter(ILiveKitContract.ILiveView liveView) {
        liveViewWeakReference = new WeakReference<>(liveView);
    }

    @Override
    public void createRoom(String channelId, byte channelType, int callType) {
        // Uses the overload without invitees; success needs both code 200 and a non-null result,
        // and anything else goes to onRequestError.
        LiveKitModel.getInstance().createRoom(channelId, channelType, callType, new LiveKitModel.iRoomCreateListener() {
            @Override
            public void onResult(int code, String msg, CreateRoomRes createRoomRes) {
                if (liveViewWeakReference.get() == null) return;
                if (200 == code && createRoomRes != null) {
                    liveViewWeakReference.get().onCreateRoom(createRoomRes);
                } else {
                    liveViewWeakReference.get().onRequestError(msg);
                }
            }
        });
    }

    @Override
    public void videoCallAccept(String roomName) {
        LiveKitModel.getInstance().videoCallAccept(roomName, new LiveKitModel.iRoomAcceptListener() {
            @Override
            public void onResult(int code, String msg, AcceptRes acceptRes) {
                if (liveViewWeakReference.get() == null) return;
                // Same rule as createRoom: code 200 alone is not enough if the accept result is
                // null.
                if (200 == code && acceptRes != null) {
                    liveViewWeakReference.get().onAccept(acceptRes);
                } else {
                    liveViewWeakReference.get().onRequestError(msg);
                }
            }
        });
    }

    @Override
    public void VideoCallRefuse(String roomName) {
        // Any success result is ignored; only the fact of success reaches the view.
        LiveKitModel.getInstance().videoCallRefuse(roomName, new IRequestResultListener() {
            @Override
            public void onSuccess(Object result) {
                if (liveViewWeakReference.get() == null) return;
                liveViewWeakReference.get().onRefuse();
            }

            @Override
            public void onFail(int code, String msg) {
                if (liveViewWeakReference.get() == null) return;
                liveViewWeakReference.get().onRequestError(msg);
            }
        });
    }

    @Override
    public void videoCallCancel(String roomName) {
        // The short overload sends no mode, client_connected false and a duration of 0.
        LiveKitModel.getInstance().videoCallCancel(roomName, new IRequestResultListener() {
            @Override
            public void onSuccess(Object result) {
                if (liveViewWeakReference.get() == null) return;
                liveViewWeakReference.get().onCancel();
            }

            @Override
            public void onFail(int code, String msg) {
                if (liveViewWeakReference.get() == null) return;
                liveViewWeakReference.get().onRequestError(msg);
            }
        });
    }

}

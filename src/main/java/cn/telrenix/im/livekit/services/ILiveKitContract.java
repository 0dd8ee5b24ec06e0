/*
 * The view receives results through callbacks whose names mirror the presenter's requests, plus
 * onRequestError with a message string.
 */
package cn.telrenix.im.livekit.services;

/** The view and presenter of the older call screens (VideoCallingActivity, VideoWaitingActivity). */
public interface ILiveKitContract {

    interface ILiveView {
        void onCreateRoom(CreateRoomRes createRoomRes);

        void onAccept(AcceptRes acceptRes);

        void onRefuse();

        void onCancel();

        void onRequestError(String msg);
    }

    interface ILivePresenter {
        void createRoom(String channelId, byte channelType, int callType);

        void videoCallAccept(String roomName);

        void VideoCallRefuse(String roomName);

        void videoCallCancel(String roomName);
    }
}

package com.zenrafen.bean;

/**
 * The connected device's settings and state as its notifications report them (CommandHandler
 * fills it). cameraType: 0 front, 1 rear; frontFormat: 0 JPEG, 1 H.264; recordState: 1 recording,
 * 2 not. The rates start at 25 fps and 8000 Hz until the device sends its own.
 */
public class DeviceSettingInfo {
    private int cameraType;
    private int frontFormat;
    private int frontRate = 25;
    private int frontSampleRate = 8000;
    private int frontLevel;
    private int frontRecordLevel;
    private int rearFormat;
    private int rearRate = 25;
    private int rearSampleRate = 8000;
    private int rearLevel;
    private int rearRecordLevel;
    private int recordState;
    private boolean existRearView;
    private boolean antiTremor;
    private int autoShutdown;
    private int batStatus;
    private boolean burstShot;
    private boolean doubleVideo;
    private int gravitySensor;
    private boolean keyVoice;
    private int leftStorage;
    private int totalStorage;
    private int lightFrequece;
    private boolean moveCheck;
    private boolean openBootSound;
    private boolean photoDate;
    private int photoExp;
    private int photoIso;
    private int photoQualityIndex;
    private int photoReso;
    private int photoSharpness;
    private boolean rtVoice;
    private int screenOn;
    private int selfTime;
    private boolean support5G;
    private int tvMode;
    private boolean videoDate;
    private int videoExp;
    private int videoInv;
    private int videoLoop;
    private boolean videoMic;
    private boolean videoParCar;
    private boolean videoWdr;
    private String wifiMode;

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getFrontFormat() {
        return frontFormat;
    }

    public void setFrontFormat(int frontFormat) {
        this.frontFormat = frontFormat;
    }

    public int getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public void setFrontLevel(int frontLevel) {
        this.frontLevel = frontLevel;
    }

    public void setFrontRecordLevel(int frontRecordLevel) {
        this.frontRecordLevel = frontRecordLevel;
    }

    public void setRearFormat(int rearFormat) {
        this.rearFormat = rearFormat;
    }

    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }

    public void setRearLevel(int rearLevel) {
        this.rearLevel = rearLevel;
    }

    public void setRearRecordLevel(int rearRecordLevel) {
        this.rearRecordLevel = rearRecordLevel;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public boolean isExistRearView() {
        return existRearView;
    }

    public void setExistRearView(boolean existRearView) {
        this.existRearView = existRearView;
    }

    public void setAntiTremor(boolean antiTremor) {
        this.antiTremor = antiTremor;
    }

    public void setAutoShutdown(int autoShutdown) {
        this.autoShutdown = autoShutdown;
    }

    public void setBatStatus(int batStatus) {
        this.batStatus = batStatus;
    }

    public void setBurstShot(boolean burstShot) {
        this.burstShot = burstShot;
    }

    public void setDoubleVideo(boolean doubleVideo) {
        this.doubleVideo = doubleVideo;
    }

    public void setGravitySensor(int gravitySensor) {
        this.gravitySensor = gravitySensor;
    }

    public void setKeyVoice(boolean keyVoice) {
        this.keyVoice = keyVoice;
    }

    public void setLeftStorage(int leftStorage) {
        this.leftStorage = leftStorage;
    }

    public void setTotalStorage(int totalStorage) {
        this.totalStorage = totalStorage;
    }

    public void setLightFrequece(int lightFrequece) {
        this.lightFrequece = lightFrequece;
    }

    public void setMoveCheck(boolean moveCheck) {
        this.moveCheck = moveCheck;
    }

    public void setOpenBootSound(boolean openBootSound) {
        this.openBootSound = openBootSound;
    }

    public void setPhotoDate(boolean photoDate) {
        this.photoDate = photoDate;
    }

    public void setPhotoExp(int photoExp) {
        this.photoExp = photoExp;
    }

    public void setPhotoIso(int photoIso) {
        this.photoIso = photoIso;
    }

    public void setPhotoQualityIndex(int photoQualityIndex) {
        this.photoQualityIndex = photoQualityIndex;
    }

    public void setPhotoReso(int photoReso) {
        this.photoReso = photoReso;
    }

    public void setPhotoSharpness(int photoSharpness) {
        this.photoSharpness = photoSharpness;
    }

    public void setRTVoice(boolean rtVoice) {
        this.rtVoice = rtVoice;
    }

    public void setScreenOn(int screenOn) {
        this.screenOn = screenOn;
    }

    public void setSelfTime(int selfTime) {
        this.selfTime = selfTime;
    }

    public void setSupport5G(boolean support5G) {
        this.support5G = support5G;
    }

    public void setTvMode(int tvMode) {
        this.tvMode = tvMode;
    }

    public void setVideoDate(boolean videoDate) {
        this.videoDate = videoDate;
    }

    public void setVideoExp(int videoExp) {
        this.videoExp = videoExp;
    }

    public void setVideoInv(int videoInv) {
        this.videoInv = videoInv;
    }

    public void setVideoLoop(int videoLoop) {
        this.videoLoop = videoLoop;
    }

    public void setVideoMic(boolean videoMic) {
        this.videoMic = videoMic;
    }

    public void setVideoParCar(boolean videoParCar) {
        this.videoParCar = videoParCar;
    }

    public void setVideoWdr(boolean videoWdr) {
        this.videoWdr = videoWdr;
    }

    public void setWifiMode(String wifiMode) {
        this.wifiMode = wifiMode;
    }
}

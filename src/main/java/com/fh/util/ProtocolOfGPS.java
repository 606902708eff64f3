/*
 * Builds the byte frames this side sends to the remote device and decodes the status frame it
 * receives into mgpsInfo. Command setters stage a function code in funcPosi, a payload in fData
 * (and sometimes a byte in funcData), and most of them set needNormalCmd. packaging() is then
 * called repeatedly to produce each outgoing frame: the cached initialization request while
 * needInitialized is true, otherwise a stick frame, optionally preceded by the staged command,
 * with a status request prepended on every third call. A separate set of frames with a 0x99 head
 * and 0x55 tail carries a file in 1024-byte packets, driven by setFileData, setPackIndex and
 * setDataLen. getChecksum XORs frame bytes, mixing in the rxID bytes when verify is set.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;
import com.zenrafen.bean.GpsInfo;

/**
 数据包封装类
 */
public class ProtocolOfGPS {
    private static final byte head = 0x46;
    private static final byte head2 = 0x48;
    private static final int PKG_LEN = 13;

    /**
     * These four bytes only matter when verify is true and byte 3 of the frame is not 0x64.
     * getChecksum then mixes the low 8 bits of rxID0+rxID1-rxID2-rxID3 into every step.
     */
    public byte rxID0, rxID1, rxID2, rxID3;
    public boolean verify;

    // GPS 返回
    public GpsInfo mgpsInfo = new GpsInfo();

    private byte maxWaypoint = 20;
    private byte canStandTime = 0;
    private byte maxHeight = 30;
    private byte maxRadus = 30;
    private byte funcData = 1 ;
    private byte funcPosi = 0x64 ;

    private byte dataLen;
    private byte[] fData;
    private int pointLen;

    /**
     * -128 is stored as 0x80, which is the same value setTrim1/2/4 produce for a trim of 128, so
     * the channels start at that centre value.
     */
    private byte pitch = -128, tran = -128, direction = -128, funcPosition = -128;
    private byte channel1 = -128, channel2 = -128, channel3 = -128, channel4 = -128;
    private byte flag1 = 0, checkSum1 = 0;
    private byte flag2 = 0 ;
    public int sendNum ;
    private int speed, trim1 = 128, trim2 = 128, trim4 = 128;
    //初始化信息
    private byte[] requestInitializedInfo = getGpsCmd((byte) 0x64, (byte) 0x01);
    /**
     * Both request arrays are built once, during field initialization, while verify is still
     * false, so they always carry plain XOR checksums. packaging() returns these same array
     * instances, so a caller that modifies a returned array changes every later send.
     */
    private byte[] requestDroneInfo = getGpsCmd((byte) 0x65, (byte) 0x01);
    /**
     * While this is true, packaging() returns only the initialization request and does not advance
     * sendNum.
     */
    public boolean needInitialized = true ;
    public boolean needNormalCmd = false ;

    /**
     * Called once per send. Each call after initialization increments sendNum before the frame is
     * built, so the first call produces sendNum 1 and sends no status request.
     */
    public byte[] packaging() {
        if (needInitialized){
            //未初始化，发出请求初始化的参数
            return requestInitializedInfo ;
        } else {
            sendNum++;
            byte[] infoN;
            // The staged command frame goes first and the stick frame follows, in a single buffer.
            // packageGpsLMessage needs fData to have been set by a command setter first.
            if (needNormalCmd){
                byte[] infoN1 = packageGpsLMessage() ;
                byte[] infoR = packagingRocker();
                infoN = new byte[infoN1.length + infoR.length] ;
                System.arraycopy(infoN1, 0, infoN, 0, infoN1.length);
                System.arraycopy(infoR, 0, infoN, infoN1.length, infoR.length);
            } else {
                  infoN = packagingRocker();
            }


            // The status request is prepended when sendNum is 3, 6, 9 and so on. The reset check
            // runs only on these calls, so the first reset happens at 102, and the next call
            // counts from 1 again.
            if (sendNum % 3 == 0) {
                byte[] info = new byte[infoN.length+requestDroneInfo.length];
                System.arraycopy(requestDroneInfo, 0, info, 0, requestDroneInfo.length);
                System.arraycopy(infoN, 0, info, requestDroneInfo.length, infoN.length);
                if (sendNum > 100){
                    sendNum = 0 ;
                }
                return info ;
            } else {
                return infoN ;
            }
        }
    }

    /**
     * 发送摇杆数据
     */
    public byte[] packagingRocker(){
        // 11-byte frame: two head bytes, 0x3c, function 0x6a, a two-byte length of 4, the four
        // channels in the order 2, 1, 3, 4, then the checksum.
        int sum = 11;
        byte[] info = new byte[sum];
        int j = 0;
        info[j++] = (byte) 0x46;
        info[j++] = (byte) 0x48;

        info[j++] = (byte) 0x3c;
        info[j++] = (byte) 0x6a;
        info[j++] = (byte) 0x04;
        info[j++] = (byte) 0x00;

        info[j++] = channel2;
        info[j++] = channel1;
        info[j++] = channel3;
        info[j++] = channel4;
        // The checksum covers indices 3 to 9 (seven bytes) and leaves out the 0x3c at index 2.
        // With verify set, the seven-step loop applies the rxID term an odd number of times, so it
        // stays in the result exactly once.
        checkSum1 = getChecksum(info, 3, 7);
        info[j] = (byte) (checkSum1 & 0xff);
        return info;
    }


    /**
     * 发出单个参数的指令
     */
    public byte[] packageGpsSMessage() {
        // Builds the same 8-byte layout as getGpsCmd, but reads funcPosi and funcData from the
        // fields and also stores the checksum in checkSum1.
        int sum = 8;
        byte[] info = new byte[sum];
        int j = 0;
        info[j++] = (byte) 0x46;
        info[j++] = (byte) 0x48;

        info[j++] = (byte) 0x3c;
        info[j++] = (byte) funcPosi;
        info[j++] = (byte) 0x01;
        info[j++] = (byte) 0x00;
        info[j++] = (byte) funcData;

        checkSum1 = getChecksum(info, 3, 4);
        info[j] = (byte) (checkSum1 & 0xff);
        return info;
    }

    /**
     * 生成GPS指令
     */
    private byte[] getGpsCmd(byte funcPosition, byte funcValue) {

        // Checksums four bytes from index 3. When verify is set, the rxID term is XORed four times
        // and cancels out, so the result equals the plain XOR.
        int sum = 8;
        byte[] info = new byte[sum];
        int j = 0;
        info[j++] = (byte) 0x46;
        info[j++] = (byte) 0x48;

        info[j++] = (byte) 0x3c;
        info[j++] = funcPosition;
        info[j++] = (byte) 0x01;
        info[j++] = (byte) 0x00;
        info[j++] = funcValue;

        byte checkSum = getChecksum(info, 3, 4);
        info[j] = (byte) (checkSum & 0xff);
        return info;
    }

    /**
     * 发出控制GPS的信息
     */
    public byte[] packageGpsLMessage() {
        // Frame length is the payload length plus 7: two head bytes, 0x3c, funcPosi, two length
        // bytes, the payload and the checksum. A null fData throws here.
        int sum = fData.length + 7;
        byte[] info = new byte[sum];
        int j = 0;
        info[j++] = (byte) 0x46;
        info[j++] = (byte) 0x48;

        info[j++] = (byte) 0x3c;
        info[j++] = (byte) funcPosi;
        byte[] bLength = BufChangeHex.intToBytes1(fData.length);
        info[j++] = bLength[0];
        info[j++] = bLength[1];
        for (int i = 0; i < fData.length; i++) {
            info[j++] = fData[i];
        }
        // The checksum covers funcPosi, both length bytes and the payload. For a one-byte payload
        // it covers indices 3 to 6 of an 8-byte frame.
        checkSum1 = getChecksum(info, 3, fData.length + 3);
        info[j] = (byte) (checkSum1 & 0xff);
        return info;
    }

    public int length() {
        return PKG_LEN;
    }

    byte headUpdate = (byte) 0x99 ;
    byte tailUpdate = (byte) 0x55 ;
    /**
     * 1032-byte packet: head 0x99, bytes 0xfd 0x02 0x04, two bytes of packIndex, 1024 data bytes,
     * the checksum at 1030 and the tail 0x55 at 1031.
     */
    public byte[] packagingUpdate(){
        // With no file set, a one-byte zero buffer is used, so packet 0 carries a single 0x00
        // followed by 0xff padding.
        if (aBufferData == null){
            aBufferData = new byte[1] ;
        }
        byte[] fileData = new byte[1032];
        fileData[0] = headUpdate ;
        fileData[1] = (byte) 0xfd;
        fileData[2] = 0x02;
        fileData[3] = 0x04;

        byte[] pByte = BufChangeHex.intToBytes1(packIndex);
        fileData[4] = pByte[0];
        fileData[5] = pByte[1];//包序号
        // The checksum is the byte sum from index 4 onward, wrapping modulo 256 because each += is
        // cast back to byte.
        checkSum1 = (byte) (fileData[4]+fileData[5]);
        for (int i = 0; i < 1024; i++) {
            int aA = packIndex * 1024;
            // The window starts at packIndex*1024. For example, a 1500-byte file with packIndex 1
            // copies 476 bytes (1024 to 1499) and pads the remaining 548 slots with 0xff.
            if (aA+i<aBufferData.length){
                fileData[i+6] = aBufferData[packIndex * 1024 +i] ;
            } else {
                fileData[i+6] = (byte) 0xff ; //没有值则为FF
            }
            checkSum1 += fileData[i+6];
        }
        fileData[1030] = (byte) (checkSum1&0xff) ;
        fileData[1031] = tailUpdate;
        return fileData;
    }

    public byte[] sendUpdateNotify(){
        int sum = 8 ;
        byte[] info = new byte[sum];
        int j = 0;
        // 0xff - 1 leaves 0xfe, which is the low byte of 0xff+0xff. That follows the same rule as
        // the other update frames: the sum of the bytes after the first four.
        byte checksum = (byte) 0xff;
        info[j++] = headUpdate;
        info[j++] = (byte) 0xfb;
        info[j++] = 2; //文件校验
        info[j++] = 0; //升级失败
        info[j++] = (byte) 0xff;
        info[j++] = (byte) 0xff;
        checksum -= 1;

        info[j++] = (byte) (checksum&0xff);
        info[j++] = (byte) (tailUpdate);
        return info;
    }

    /**
     * 12-byte frame: the four bytes of totalLength are written as elements 3, 2, 1, 0 of
     * intToBytes2, then 0, then a packet count that is fixed at 4 whatever totalLength is.
     */
    public byte[] sendUpdateMsg(){
        int sum = 12 ;
        byte[] info = new byte[sum];
        int j = 0;
        info[j++] = headUpdate;
        info[j++] = (byte) 0xfc;
        info[j++] = 6 ; //升级信息
        info[j++] = 0 ; //节点0
        byte[] dataLen = BufChangeHex.intToBytes2(totalLength);
        info[j++] = dataLen[3];
        info[j++] = dataLen[2];
        info[j++] = dataLen[1];
        info[j++] = dataLen[0];
        info[j++] = 0 ; //升级文件
        info[j++] = 4 ; //文件总包数
        // Sum of indices 4 to 9: the four length bytes, the 0 and the 4, truncated to a byte.
        byte checksum = (byte) (dataLen[3]+dataLen[2]+dataLen[1]+dataLen[0]+4);
        info[j++] = (byte) (checksum&0xff);
        info[j++] = (byte) (tailUpdate);
        return info;
    }

    /**
     * Read only by sendUpdateMsg. It stays 0 until setDataLen is called.
     */
    int totalLength = 0 ;
    public void setDataLen(int length){
        totalLength = length ;
    }

    /**
     * Selects which 1024-byte window of the file packagingUpdate sends. It is also written into
     * bytes 4 and 5 of that packet.
     */
    private int packIndex = 0;
    public void setPackIndex(int packIndex){
        this.packIndex = packIndex ;
    }

    byte[] aBufferData ;
    /**
     * Keeps the caller's array itself, so later changes to it show up in packets built afterwards.
     */
    public void setFileData(byte[] dataLength){
        this.aBufferData = dataLength ;
    }

    /**
     * 计算校验字段
     */
    private byte getChecksum(byte[] data, int pos, int length) {
        // XORs length bytes starting at pos, with each byte taken as unsigned. Frames whose
        // function byte (index 3) is 0x64 always get the plain XOR, whatever verify is.
        byte checkSum = 0;
        int i;
        if (data[3] == 0x64) {
            for (i = 0; i < length; i++) {
                checkSum ^= data[i + pos] & 0xff;
            }
        } else {
            if (!verify) {
                for (i = 0; i < length; i++) {
                    checkSum ^= data[i + pos] & 0xff;
                }
            } else {
                for (i = 0; i < length; i++) {
                    // Because & binds tighter than ^, each step is checkSum ^ (byte & 0xff) ^ key,
                    // and the int result is cast back to byte. The key therefore survives only
                    // when length is odd.
                    checkSum = (byte) (checkSum ^ data[i + pos] & 0xff ^ (rxID0+rxID1-rxID2-rxID3));
                }
            }

        }
        return checkSum;
    }

    public void initPlane() {
    }

    /**
     * Unlike the command setters below, this one and requestGpsInfo leave needNormalCmd unchanged.
     * The staged payload is only sent once that flag is true.
     */
    public void initGpsInfo(){
        funcPosi = 0x64;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    public void requestGpsInfo(){
        funcPosi = 0x65;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    /**
     * Pattern for the setters that follow: funcPosi selects the function, fData is the payload
     * that packageGpsLMessage sends, and funcData is read only by packageGpsSMessage.
     */
    public void calibrateAccelerometer(){//加速度校准
        needNormalCmd = true ;
        funcPosi = 0x66 ;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    public void calibrateMagnetometer(){//电子罗盘校准
        needNormalCmd = true ;
        funcPosi = 0x66 ;
        funcData = 2;

        fData = new byte[1];
        fData[0] = 2;
    }

    public void calibrateGyroscope(){//九轴校准
        needNormalCmd = true ;
        funcPosi = 0x66 ;
        funcData = 3;

        fData = new byte[1];
        fData[0] = 3;
    }

    public void calibrateDiantiao(){//电调校准
        needNormalCmd = true ;
        funcPosi = 0x66 ;
        funcData = 4;

        fData = new byte[1];
        fData[0] = 4;
    }

    public void setGpsUnlock(){//电机解锁
        needNormalCmd = true ;
        funcPosi = 0x67 ;
        funcData = 0;

        fData = new byte[1];
        fData[0] = 0;
    }

    public void setGpsLock(){//电机上锁
        needNormalCmd = true ;
        funcPosi = 0x67 ;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    public void setGpsTakeoff(){//一键起飞
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    public void setGpsLand(){//一键降落
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = 2;

        fData = new byte[1];
        fData[0] = 2;
    }

    public void setGpsStop(){//一键停止
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = 4;

        fData = new byte[1];
        fData[0] = 4;
    }

    public void setGpsRth(){//一键返航
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = 8;

        fData = new byte[1];
        fData[0] = 8;
    }

    public void startFly(){//开始悬停
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = (byte) 0x10;

        fData = new byte[1];
        fData[0] = 16;
    }

    /**
     * The payload is 0x21 when the argument is true and 0x20 when it is false, under function
     * 0x68.
     */
    public void setHeadness(boolean b){//无头模式
        needNormalCmd = true ;
        funcPosi = 0x68 ;

        fData = new byte[1];
        if (b){
            funcData = (byte) 0x21;
            fData[0] = (byte) 0x21;
        } else {
            funcData = (byte) 0x20;
            fData[0] = (byte) 0x20;;
        }

    }

    /**
     * The caller's byte is used unchanged as the one-byte payload under function 0x69.
     */
    public void setGpsHold(byte value){//定高
        needNormalCmd = true ;
        funcPosi = 0x69 ;
        funcData = value;

        fData = new byte[1];
        fData[0] = value;
    }

    /**
     * The 4-byte payload is the first two elements of intToBytes1 for each argument, in argument
     * order. funcData keeps whatever value the previous command left.
     */
    public void setYun(int gaodu,int shuiping){//云台控制
        needNormalCmd = true ;
        funcPosi = 0x6b ;

        fData = new byte[4];
        byte[] high = BufChangeHex.intToBytes1(gaodu);
        byte[] water = BufChangeHex.intToBytes1(shuiping);
        fData[0] = high[0] ;
        fData[1] = high[1] ;
        fData[2] = water[0] ;
        fData[3] = water[1] ;
    }

    /**
     * Reserves one count byte plus ten bytes per waypoint and stores the count truncated to a
     * byte. For len 3, fData has 31 bytes and pointLen is 38, the same length packageGpsLMessage
     * will build.
     */
    public void setWaypointLen(int len){//航点数量
        needNormalCmd = true ;
        funcPosi = 0x6c ;

        int dataLength = len * 10 ;
        fData = new byte[1+dataLength];
        fData[0] = (byte) len;
        pointLen = dataLength+8;
    }

    /**
     * setWaypointLen must run first, and index must lie from 0 to len-1. Slot index occupies
     * fData[index*10+1] to fData[index*10+10]: four speed bytes, four height bytes, then day and
     * hour.
     */
    public void setWaypoint(int speed,int height,byte day,byte hour,int index){
        byte[] bSpeed = BufChangeHex.intToBytes2(speed);
        byte[] bHeight = BufChangeHex.intToBytes2(height);
        int posi = (index*10);
        fData[posi+1] = bSpeed[3];
        fData[posi+2] = bSpeed[2];
        fData[posi+3] = bSpeed[1];
        fData[posi+4] = bSpeed[0];

        fData[posi+5] = bHeight[3];
        fData[posi+6] = bHeight[2];
        fData[posi+7] = bHeight[1];
        fData[posi+8] = bHeight[0];

        fData[posi+9] = day;
        fData[posi+10] = hour;
    }

    /**
     * 8-byte payload under 0x6d: each int is written as elements 3, 2, 1, 0 of intToBytes2, first
     * jingdu and then weidu.
     */
    public void sendFollow(int jingdu,int weidu){//跟随
        needNormalCmd = true ;
        funcPosi = 0x6d ;
        fData = new byte[8];
        byte[] bJingdu = BufChangeHex.intToBytes2(jingdu);
        byte[] bWeidu = BufChangeHex.intToBytes2(weidu);

        fData[0] = bJingdu[3];
        fData[1] = bJingdu[2];
        fData[2] = bJingdu[1];
        fData[3] = bJingdu[0];

        fData[4] = bWeidu[3];
        fData[5] = bWeidu[2];
        fData[6] = bWeidu[1];
        fData[7] = bWeidu[0];
    }

    /**
     * 11-byte payload under 0x6e: yaw, pitch and state, then the two ints in the same element
     * order as sendFollow.
     */
    public void sendSelf(byte yaw,byte pitch,byte state,int jingdu,int weidu){//自拍
        needNormalCmd = true ;
        funcPosi = 0x6e ;
        fData = new byte[11];
        byte[] bJingdu = BufChangeHex.intToBytes2(jingdu);
        byte[] bWeidu = BufChangeHex.intToBytes2(weidu);

        fData[0] = yaw;
        fData[1] = pitch;
        fData[2] = state;

        fData[3] = bJingdu[3];
        fData[4] = bJingdu[2];
        fData[5] = bJingdu[1];
        fData[6] = bJingdu[0];

        fData[7] = bWeidu[3];
        fData[8] = bWeidu[2];
        fData[9] = bWeidu[1];
        fData[10] = bWeidu[0];
    }

    public void getWaypointParam(){//航点参数
        needNormalCmd = true ;
        funcPosi = 0x70 ;
        funcData = 1;

        fData = new byte[1];
        fData[0] = 1;
    }

    /**
     * 3-byte payload under 0x71. funcData is left unchanged.
     */
    public void setWsaypointParam(byte a ,byte b ,byte c){//航点参数设置 速度
        needNormalCmd = true ;
        funcPosi = 0x71 ;

        fData = new byte[3];
        fData[0] = a;
        fData[1] = b;
        fData[2] = c;
    }

    /**
     * true sends 1 and false sends 2 under function 0x72.
     */
    public void setSpeef(boolean b){
        needNormalCmd = true ;
        funcPosi = 0x72 ;

        fData = new byte[1];
        if (b){
            fData[0] = 1;
            funcData = 1;
        } else {
            fData[0] = 2;
            funcData = 2;
        }
    }

    public void setWaypointParam(byte a ,byte b ,byte c){
        needNormalCmd = true ;
        funcPosi = 0x70 ;
    }
    /**
     * Sends 0x24 under function 0x68, the same function used by takeoff, land, stop and return.
     */
    public void cleartGpsFunc(){
        needNormalCmd = true ;
        funcPosi = 0x68 ;
        funcData = 0x24;

        fData = new byte[1];
        fData[0] = 0x24;
    }

    public void setCmd(byte cmd){
        this.flag1 = cmd ;
    }
    public void setTrim1(int trim) {
        this.trim1 = trim;
        // Scales the trim's offset from 128 by 0.4. For example, trim 200 gives 128+28.8=156.8,
        // which narrows to 156 and stores as byte -100 (0x9c). trim1 feeds channel4, trim2 feeds
        // channel1 and trim4 feeds channel2.
        this.channel4 = (byte) (128 + 0.4 * ((int) this.trim1 - 128));
    }

    public void setTrim2(int trim) {
        this.trim2 = trim;
        this.channel1 = (byte) (128 + 0.4 * ((int) this.trim2 - 128));
    }

    public void setTrim4(int trim) {
        this.trim4 = trim;
        this.channel2 = (byte) (128 + 0.4 * ((int) this.trim4 - 128));
    }

    /**
     * The int overloads convert through AppUtils.changeXonSpeedB, while the byte overloads store
     * the value as given.
     */
    public void setChannel1(int nValue, double percent) {
        this.channel1 = AppUtils.changeXonSpeedB(nValue, percent);
    }

    public void setChannel2(int nValue, double percent) {
        this.channel2 = AppUtils.changeXonSpeedB(nValue, percent);
    }

    public void setChannel3(int nValue, double percent) {
        this.channel3 = AppUtils.changeXonSpeedB(nValue, percent);
    }

    public void setChannel4(int nValue, double percent) {
        this.channel4 = AppUtils.changeXonSpeedB(nValue, percent);
    }

    public void setChannel1(byte cValue) {
        this.channel1 = cValue;
    }

    public void setChannel2(byte cValue) {
        this.channel2 = cValue;
    }

    public void setChannel3(byte cValue) {
        this.channel3 = cValue;
    }

    public void setChannel4(byte cValue) {
        this.channel4 = cValue;
    }

    /**
     * Reads the bits of flag2, not flag1. flag1 becomes a byte in which only the position taken
     * from fboo[3] can be set and every other position is zero.
     */
    public void clearFlag1() {
        byte[] fboo = BufChangeHex.getBooleanArray(this.flag2);
        fboo[0] = 0;
        fboo[1] = 0;
        fboo[2] = 0;
        fboo[4] = 0;
        fboo[5] = 0;
        fboo[6] = 0;
        fboo[7] = 0;
        this.flag1 = BufChangeHex.getByteFromBit((byte) 0, (byte) 0, (byte) 0, fboo[3], (byte) 0, (byte) 0, (byte) 0, (byte) 0);
    }

    public void clearFlag2() {
        byte[] fboo = BufChangeHex.getBooleanArray(this.flag2);
        fboo[7] = 0;
        this.flag2 = BufChangeHex.getByteFromBit(fboo[0], fboo[1], fboo[2], fboo[3], fboo[4], fboo[5], fboo[6], (byte) 0);
    }

    /**
     * 0 sets fboo[5],fboo[4] to 0,1, 1 sets them to 1,0 and 2 sets them to 1,1. Any other value
     * keeps flag2's existing bits but is still stored in speed.
     */
    public void setSpeed(int speed) {
        byte[] fboo = BufChangeHex.getBooleanArray(this.flag2);
        this.speed = speed;
        switch (this.speed) {
            case 0:
                fboo[5] = 0;
                fboo[4] = 1;
                break;
            case 1:
                fboo[5] = 1;
                fboo[4] = 0;
                break;
            case 2:
                fboo[5] = 1;
                fboo[4] = 1;
                break;
        }
        this.flag2 = BufChangeHex.getByteFromBit(fboo[0], fboo[1], fboo[2], fboo[3], fboo[4], fboo[5], fboo[6], fboo[7]);
    }

    /**
     * Reads fixed offsets up to data[29], so data must hold at least 30 bytes. Each 16-bit value
     * comes from BufChangeHex.byteToInt with the higher index passed first.
     */
    public void setPlaneData(byte[] data) {
        int sRollGps = BufChangeHex.byteToInt(data[7], data[6]);
        int sPitchGps = BufChangeHex.byteToInt(data[9], data[8]);
        int iYawGps = BufChangeHex.byteToInt(data[11], data[10]);

        // The low nibble of data[12] goes to planeFlagBit0 and the high nibble to planeFlagBit1.
        // The & 0x0f removes sign extension from the shift.
        mgpsInfo.planeFlagBit0 = data[12] &0x0f ;
        mgpsInfo.planeFlagBit1 = (data[12] >>4)&0x0f ;

        int iDistanceGps = BufChangeHex.byteToInt(data[14], data[13])/10 ;
        // data[15] and data[18] are signed bytes, so raw values above 0x7f come out negative. For
        // example, 0x96 gives -10.6.
        mgpsInfo.speedGpsH = data[15] / 10.0 ;
        mgpsInfo.heigthGps = BufChangeHex.convertTwoSignInt(data[16],data[17]) / 10.0;
        mgpsInfo.speedGpsV = data[18] / 10.0 ;
        // The low six bits give planeGpsNum. Elements 1 and 0 of the same byte's bit array give
        // the two low-voltage flags.
        mgpsInfo.planeGpsNum = (byte) (data[19]&0x3f);
        byte[] lowVoltageBits = BufChangeHex.getBooleanArray(data[19]);
        mgpsInfo.IsLowVtg1 = lowVoltageBits[1];
        mgpsInfo.IsLowVtg2 = lowVoltageBits[0];
        Dbug.i("RX协议","mgpsInfo.IsLowVtg1 = "+(int) mgpsInfo.IsLowVtg1);
        Dbug.i("RX协议","mgpsInfo.IsLowVtg2 = "+(int) mgpsInfo.IsLowVtg2);

        byte bGPSstate = 0;
        byte[] gpsStateBits = BufChangeHex.getBooleanArray(data[20]);
        // locationGpsBaseData and planeGpsFine are updated only when data[20] differs from the
        // stored value.
        if (mgpsInfo.locationGpsBaseData!= data[20]) {
            mgpsInfo.locationGpsBaseData = data[20];
            bGPSstate = mgpsInfo.locationGpsBaseData;
            mgpsInfo.planeGpsFine = gpsStateBits[1] == 1 ? true : false;
        }
        // 转为int，使超出int范围的无符号值成为负的经纬度
        int jlati = (int) BufChangeHex.convertFoutUnsignLong(data[21], data[22], data[23], data[24]);
        int jlongi = (int) BufChangeHex.convertFoutUnsignLong(data[25], data[26], data[27], data[28]);
        mgpsInfo.planeBatVal = data[29];
        Dbug.i("RX协议","data[20] = "+BufChangeHex.toHex(gpsStateBits));

        // Coordinates arrive scaled by 10^7. For example, 311234567 becomes 31.1234567.
        double iLongt = (double) jlongi / 10000000;
        double ilati = (double) jlati / 10000000;

        mgpsInfo.latitudePlane = ilati;
        mgpsInfo.longitudePlane = iLongt;

        // Yaw raw values up to 1800 map to 360 minus tenths, with integer division, so 900 gives
        // 270. Larger values give (65535-raw)/10, so 65035 gives 50.
        if (iYawGps <= 1800) {
            mgpsInfo.yawGps = (int) (360 - iYawGps / 10);
        } else {
            mgpsInfo.yawGps = (int) ((65535 - iYawGps) / 10);
        }

        // Roll and pitch treat values up to 1800 as positive tenths, so 450 gives 45. Larger
        // values count down from 65535, so 65435 gives -10.
        if (sRollGps <= 1800) {
            mgpsInfo.rollGps = (int) sRollGps / 10;
        } else {
            mgpsInfo.rollGps = (int) -((65535 - sRollGps) / 10);
        }

        if (sPitchGps <= 1800) {
            mgpsInfo.pitchGps = (int) sPitchGps / 10;
        } else {
            mgpsInfo.pitchGps = (int) -((65535 - sPitchGps) / 10);
        }
        mgpsInfo.distanceGps = iDistanceGps ;
    }
}

/*
 * Builds a fixed 20-byte control packet: a head byte, a length byte, four channel bytes, two flag
 * bytes of command bits, then distance, point and reserve bytes, an XOR checksum and a closing
 * byte. Callers change state through the setters, whose channel and flag values persist across
 * calls, then call packaging to take a snapshot. Most command setters read the current flag byte
 * into an array of bits with BufChangeHex.getBooleanArray, change one index and repack all eight
 * through setCmd or setCmd1, so the other bits are kept. Bits set in flag1 stay set until
 * clearFlag1, and rollMode overrides channel bytes only inside packaging.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;

/**
 *  通用协议
 */
public class ProtocolOfQuanzhi {
    private static final byte head = 0x66;
    private static final byte tail = (byte)0xA5;
    private final byte tail1 = (byte)0x99;
    private static final int PKG_LEN = 20;
    private int speed;
    /**
     * 0x14 is 20, matching PKG_LEN; it is written at byte 1 of every packet.
     */
    private byte length = 0x14;
    /**
     * Each channel byte starts at 0x80, the middle of the 0x00..0xFF range that rollMode and
     * setTrim work with.
     */
    private byte channel1 = (byte)0x80;//=-128,右，机头右边
    private byte channel2 = (byte)0x80;//=-128，前，机头方向
    private byte channel3 = (byte)0x80;
    private byte channel4 = (byte)0x80;//=-128，右转，机头指向方向

    private byte flag1 = 0x00;
    private byte flag2 = 0x00;

    private byte DistanceH = 0x00;
    private byte DistanceL = 0x00;
    private byte XpointH = 0x00;
    private byte XpointL = 0x00;
    private byte YpointH = 0x00;
    private byte YpointL = 0x00;

    private byte Reserve1 = 0x00;
    private byte Reserve2 = 0x00;
    private byte Reserve3 = 0x00;
    private byte Reserve4 = 0x00;

    private byte checkSum1 = 0x00;
    private byte data_h = 0x00;
    private byte data_l = 0x00;
    private byte checkSum2 = 0x00;
    /**
     * Last values passed to setTrim1/2/4; each of those setters also derives a channel byte from
     * the value.
     */
    private int trim1 = 0x80;
    private int trim2 = 0x80;
    private int trim4 = 0x80;
    private double speedPercent = 9;
    /**
     * 0 means no override; 1 and 2 force byte 2 to 0x00 or 0xFF, and 3 and 4 force byte 3 the same
     * way; packaging ignores any other value.
     */
    private int rollMode = 0;


    /**
     * A new array is built on each call, so the caller can keep or change it without touching this
     * object's state.
     */
    public byte[] packaging(){
        byte[] buf = new byte[PKG_LEN];

        buf[0] = head;
        buf[1] = length;
        buf[2] = channel1;
        buf[3] = channel2;
        buf[4] = channel3;
        buf[5] = channel4;
        // The override is written only to the buffer after the channels are copied, so the stored
        // channel1 and channel2 are kept and come back once rollMode returns to 0.
        if (rollMode == 1) {
            buf[2] = 0x00;
        } else if (rollMode == 2) {
            buf[2] = (byte) 0xFF;
        } else if (rollMode == 3) {
            buf[3] = 0x00;
        } else if (rollMode == 4) {
            buf[3] = (byte) 0xFF;
        }
        buf[6] = flag1;
        buf[7] = flag2;
        buf[8] = DistanceH;
        buf[9] = DistanceL;
        buf[10] = XpointH;
        buf[11] = XpointL;
        buf[12] = YpointH;
        buf[13] = YpointL;
        buf[14] = Reserve1;
        buf[15] = Reserve2;
        buf[16] = Reserve3;
        buf[17] = Reserve4;

        // XOR of bytes 2 through 17 only, so head, length and tail are not counted; it runs after
        // the roll override so it matches the bytes actually sent. Example: four channels of 0x80
        // and every other byte 0x00 give 0x80^0x80^0x80^0x80 = 0x00; setting flag1 to 0x01 makes
        // it 0x01.
        checkSum1 = (byte) (buf[2]^buf[3]^buf[4]^buf[5]^buf[6]^buf[7]^
                buf[8]^buf[9]^buf[10]^buf[11]^buf[12]^buf[13]^buf[14]^buf[15]^buf[16]^buf[17]);
        int check = checkSum1 & 0xff;
        buf[18] = (byte) check;

        // The packet ends with 0x99 from tail1.
        buf[19] = tail1;

        return buf;
    }
    /**
     * Replaces every bit of flag2 at once; the read-modify-write helpers below pass back the
     * indices they got from getBooleanArray in the same order.
     */
    public void setCmd(byte bit0, byte bit1, byte bit2, byte bit3, byte bit4, byte bit5, byte bit6, byte bit7){
        flag2 = BufChangeHex.getByteFromBit(bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7);
    }
    /**
     * Same as setCmd but for flag1, which packaging writes at byte 6 (flag2 goes to byte 7).
     */
    public void setCmd1(byte bit0, byte bit1, byte bit2, byte bit3, byte bit4, byte bit5, byte bit6, byte bit7){
        flag1 = BufChangeHex.getByteFromBit(bit0, bit1, bit2, bit3, bit4, bit5, bit6, bit7);
    }
    /**
     * Builds an eight-character string of four '0' characters followed by one character per
     * argument and converts it with bitsToByte; this overwrites all of flag1, dropping command
     * bits set earlier.
     */
    public void setFunction1(byte bit0, byte bit1, byte bit2, byte bit3){
        StringBuilder b = new StringBuilder().append("0000").append(BufChangeHex.check1Or0(bit0))
                .append(BufChangeHex.check1Or0(bit1)).append(BufChangeHex.check1Or0(bit2)).
                        append(BufChangeHex.check1Or0(bit3));
        flag1 = BufChangeHex.bitsToByte(b.toString());
    }

    public int length() {
        return PKG_LEN;
    }

    /**
     * This one-byte overload sets flag1, not flag2 like the eight-argument setCmd.
     */
    public void setCmd(byte flag1) {
        this.flag1 = flag1;
    }

    /**
     * data_h receives the low eight bits and data_l bits 8 to 15: 0x1234 gives data_h 0x34 and
     * data_l 0x12; anything above bit 15 is dropped.
     */
    public void setData(int data) {
        data_h = (byte) (data & 0xff);
        data_l = (byte) (data >> 8 & 0xff);
    }

    /**
     * Int inputs are converted with AppUtils.changeXonSpeedB using the given speed; the byte
     * overloads below store their value as is.
     */
    public void setChannel1(int trim2, double localSpeed) {
        this.channel1 = AppUtils.changeXonSpeedB(trim2, localSpeed);
    }

    public void setChannel2(int trim4, double localSpeed) {
        this.channel2 = AppUtils.changeXonSpeedB(trim4, localSpeed);
    }

    public void setChannel3(int trim1, double localSpeed) {
        this.channel3 =  AppUtils.changeXonSpeedB(trim1, localSpeed);
    }

    public void setChannel4(int yoke, double localSpeed) {
        this.channel4 =  AppUtils.changeXonSpeedB(yoke, localSpeed);
    }

    public void setChannel1(byte trim2) {
        this.channel1 = trim2;
    }

    public void setChannel2(byte trim4) {
        this.channel2 = trim4;
    }

    public void setChannel3(byte trim1) {
        this.channel3 = trim1;
    }

    public void setChannel4(byte yoke) {
        this.channel4 = yoke;
    }

    public void setLock(boolean lock){

    }
    public void setFollow(boolean follow){
        if (follow){
            // Index 5 of flag2; the other seven indices are copied back unchanged.
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[5] = 0x01;
            setCmd(bs[0], bs[1], bs[2], bs[3], bs[4], (byte)0x01, bs[6], bs[7]);
        }else {
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[5] = 0x00;
            setCmd(bs[0], bs[1], bs[2], bs[3], bs[4], (byte)0x00, bs[6], bs[7]);
        }
    }
    public void setPalmFollow(boolean followMe){
        if (followMe){
            // Index 2 of flag2.
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[2] = 0x01;
            setCmd(bs[0], bs[1], (byte) 0x01, bs[3], bs[4], bs[5], bs[6], bs[7]);
        }else {
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[2] = 0x00;
            setCmd(bs[0], bs[1], (byte) 0x00, bs[3], bs[4], bs[5], bs[6], bs[7]);
        }
    }
    /**
     * Keeps only index 3 of flag1 and zeroes the rest, clearing bits set by setOneKeyFly,
     * setOneKeyDown, calibration, stop and roll; it also cancels any rollMode override.
     */
    public void clearFlag1(){
        rollMode = 0;
        byte[] bits = BufChangeHex.getBooleanArray(flag1);
        bits[0] = 0x00;
        bits[1] = 0x00;
        bits[2] = 0x00;
        bits[4] = 0x00;
        bits[5] = 0x00;
        bits[6] = 0x00;
        bits[7] = 0x00;
        setCmd1((byte) 0x00, (byte) 0x00, (byte) 0x00, bits[3], (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00);
    }
    /**
     * Clears only index 7 of flag2, the same bit noHead sets, and resets rollMode to 0.
     */
    public void clearFlag2(){
        rollMode = 0;
        byte[] bits = BufChangeHex.getBooleanArray(flag2);
        bits[7] = 0x00;
        setCmd((byte)bits[0], (byte)bits[1], (byte)bits[2], (byte)bits[3], (byte)bits[4],
                (byte)bits[5], (byte)bits[6], (byte) 0x00);
    }
    /**
     * Sets index 7 of flag1, the same index setOneKeyDown sets, so both give the same flag byte.
     */
    public void setOneKeyFly(boolean flag){
        byte[] bs = BufChangeHex.getBooleanArray(flag1);
        bs[7] = 0x01;
        setCmd1((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                (byte) bs[5], (byte) bs[6], (byte) 0x01);
    }
    public void setSpeed(int speed){
        byte[] bs = BufChangeHex.getBooleanArray(flag2);
        setCmd(bs[0], bs[1], bs[2], bs[3], bs[4], bs[5], bs[6], bs[7]);
    }

    /**
     * 0, 1 and 2 select 3, 6 and 9; any other value keeps the current speedPercent, which starts
     * at 9.
     */
    public void setLocalSpeed(int i){
        if(i == 0){
            speedPercent = 3;
        }else if(i == 1){
            speedPercent = 6;
        }else if(i == 2){
            speedPercent = 9;
        }
    }

    public void setOneKeyDown(boolean flag){
        byte[] bs = BufChangeHex.getBooleanArray(flag1);
        bs[7] = 0x01;
        setCmd1((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                (byte) bs[5], (byte) bs[6], (byte) 0x01);
    }

    /**
     * Sets index 5 of flag1.
     */
    public void calibration(){
        byte[] bs = BufChangeHex.getBooleanArray(flag1);
        bs[5] = 0x01;
        setCmd1((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                (byte) 0x01, (byte) bs[6], (byte) bs[7]);
    }

    /**
     * Sets index 6 of flag1.
     */
    public void stop(){
        byte[] bs = BufChangeHex.getBooleanArray(flag1);
        bs[6] = 0x01;
        setCmd1((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                (byte) bs[5], (byte) 0x01, (byte) bs[7]);
    }
    /**
     * Sets index 4 of flag1.
     */
    public void roll(){
        byte[] bs = BufChangeHex.getBooleanArray(flag1);
        bs[4] = 0x01;
        setCmd1((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) 0x01,
                (byte) bs[5], (byte) bs[6], (byte) bs[7]);
    }

    /**
     * Index 7 of flag2; true sets it, false clears it.
     */
    public void noHead(boolean lock){
        if(lock){
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[7] = 0x01;
            setCmd((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                    (byte) bs[5], (byte) bs[6], (byte) 0x01);
        }else {
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[7] = 0x00;
            setCmd((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                    (byte) bs[5], (byte) bs[6], (byte) 0x00);
        }
    }

    /**
     * Index 6 of flag2; true sets it, false clears it.
     */
    public void hold(boolean l){
        if(l){
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[6] = 0x01;
            setCmd((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                    (byte) bs[5], (byte) 0x01, (byte) bs[7]);
        }else {
            byte[] bs = BufChangeHex.getBooleanArray(flag2);
            bs[6] = 0x00;
            setCmd((byte) bs[0], (byte) bs[1], (byte) bs[2], (byte) bs[3], (byte) bs[4],
                    (byte) bs[5], (byte) 0x00, (byte) bs[7]);
        }
    }

    /**
     * Only stores the mode; packaging applies it, and clearFlag1 or clearFlag2 set it back to 0.
     */
    public void rollDirect(int r){
        rollMode = r;
    }

    /**
     * Index 1 of flag2, repacked directly into flag2 rather than through setCmd.
     */
    public void setOV(boolean ov){
        byte[] bs = BufChangeHex.getBooleanArray(flag2);
        if (ov){
            bs[1] = 0x01;
        }else {
            bs[1] = 0x00;
        }
        flag2 = BufChangeHex.getByteFromBit(bs[0], bs[1], bs[2], bs[3], bs[4], bs[5], bs[6], bs[7]);
    }

    /**
     * Index 0 of flag2, repacked the same way.
     */
    public void setOVWarn(boolean ov){
        byte[] bs = BufChangeHex.getBooleanArray(flag2);
        if (ov){
            bs[0] = 0x01;
        }else {
            bs[0] = 0x00;
        }
        flag2 = BufChangeHex.getByteFromBit(bs[0], bs[1], bs[2], bs[3], bs[4], bs[5], bs[6], bs[7]);
    }
    /**
     * Scales the distance from 128 by 0.4 and writes channel4. Example: 255 gives 128 + 127*0.4 =
     * 178.8, truncated to 178 and stored as byte 0xB2; 0 gives 76.8, so 76 (0x4C); 128 stays 0x80.
     * Inputs 0..255 therefore map into 76..178.
     */
    public void setTrim1(int trim1) {
        this.trim1 = trim1;
        channel4 = (byte) (128 + (trim1 - 128) * 0.4);
    }
    /**
     * Same scaling as setTrim1, written to channel1.
     */
    public void setTrim2(int trim2) {
        this.trim2 = trim2;
        channel1 = (byte) (128 + (trim2 - 128) * 0.4);
    }
    /**
     * Same scaling as setTrim1, written to channel2.
     */
    public void setTrim4(int trim4) {
        this.trim4 = trim4;
        channel2 = (byte) (128 + (trim4 - 128) * 0.4);

    }


}

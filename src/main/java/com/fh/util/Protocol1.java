/*
 * Holds the live state of a four-channel remote-control frame and serializes it on demand. Channel
 * setters scale raw stick values through AppUtils, add trim offsets and clamp to 0–255, while flag
 * methods change single entries of flag1 or flag2 by splitting the byte with BufChangeHex and
 * rebuilding it. packaging and packageOf8 read that state, apply lock and roll overrides, and
 * append XOR checksums and tail bytes. Nothing resets between packets: flags stay set until a
 * setter or clearFlag1/clearFlag2 changes them.
 */
package com.fh.util;

import com.fh.hdutil.AppUtils;

public class Protocol1 {
	private final static byte head=0x66;//帧头
	private  final static int  PKG_LEN=13;//代表普通数据协议

	private byte channel1=-128;//遥控器通道1 数据	一般作为横滚
	private byte channel2=-128;//遥控器通道2 数据	一般作为俯仰
	private byte channel3=-128;//遥控器通道3 数据	一般作为油门
	private byte channel4=-128;//遥控器通道4 数据	一般作为方向
	//原始数据
	public int channelOriginal1=128;
	public int channelOriginal2=128;
	public int channelOriginal3=128;
	public int channelOriginal4=128;

	public void setLock(boolean lock) {
	}
	
	private byte flag1=0x00;//数据位1（校准、灯光、无头、翻滚、急停、一键降落、一键起飞）
	private byte checkSum1=0x00;//校验和1
	private final byte tail1=(byte)0x99;//尾帧1

	private byte data_h=0x00;//数据位高
	private byte data_l=0x00;//数据位低

	private byte flag2=0x00;//数据位2（跟随、手掌跟随、速度、返航）
	private byte checkSum2=0x00;//校验和2

	private boolean lockMode=false;

	private final static byte tail=(byte)0xA5;//尾帧

	/**
	 * Trims center on 128; the offset trim-128 is added to the scaled channel, so 128 means no
	 * adjustment.
	 */
	private int trim1=128;//调通道值1
	private int trim2=128;//调通道值2
	private int trim4=128;//调通道值4

	/**
	 * Scale factor passed to AppUtils; setLocalSpeed sets 4, 7 or 10, and only 10 enables the
	 * end-point snapping in the channel setters.
	 */
	private double speedPercent=10.0;//手机速度百分比

	private int speed;


	/**
	 * 0 means no override; 1 and 2 force channel 1 to 0 or 0xFF, 3 and 4 do the same to channel 2,
	 * in every packet until clearFlag1 or clearFlag2 resets it.
	 */
	private int rollMode=0;

	public Protocol1() {

	}
	
	/**
	 * 打包
	 * @return
	 */
	public byte[] packaging(){//开头加头，中间加校验码，结尾加尾
		// Layout: head, four channels, flag1, checksum1, tail1, data_h, data_l, flag2, checksum2,
		// tail; the first eight bytes match packageOf8.
		byte[] buf=new byte[PKG_LEN];
		buf[0]=head;//head
		buf[1]=channel1;//channel1
		buf[2]=channel2;//channel2
		buf[3]=channel3;//channel3
		buf[4]=channel4;//channel4
		if(lockMode){
			buf[1]=-0x27;buf[2]=0x25;buf[3]=0x25;buf[4]=0x25;
		}
		// Applied after the lock override, so the roll value wins on channel 1 or 2.
		if(rollMode == 1) buf[1] = 0x00;
		else if(rollMode == 2) buf[1] = -1;
		else if(rollMode == 3) buf[2] = 0x00;
		else if(rollMode == 4) buf[2] = -1;
		buf[5]=flag1;//flag1
		// Taken from buf after the overrides, so the checksum covers the bytes actually sent, not
		// the stored channels.
		checkSum1=(byte) (buf[5]^buf[1]^buf[2]^buf[3]^buf[4]);//通道与flag1异或
		buf[6]=(byte) (checkSum1&0xff);//checkSum1
		buf[7]=tail1;//tail1
		buf[8]=data_h;//data_h
		buf[9]=data_l;//data_l
		buf[10]=flag2;//一些bool型数据
		// Covers only the data bytes and flag2: 0x12, 0x34 and flag2 0x04 give 0x22.
		checkSum2=(byte) (buf[8]^buf[9]^buf[10]);//数据位与flag2异或
		buf[11]=(byte) (checkSum2&0xff);//checkSum2
		buf[12]=tail;//tail
		return buf;
	}
	/**
	 *8字节包
	 *@return
	 */
	public byte[] packageOf8(){
		byte[] buf=new byte[8];
		buf[0]=head;//head
		buf[1]=channel1;//channel1
		buf[2]=channel2;//channel2
		buf[3]=channel3;//channel3
		buf[4]=channel4;//channel4
		if(lockMode){
			buf[1]=-0x27;buf[2]=0x25;buf[3]=0x25;buf[4]=0x25;
		}
		if(rollMode == 1) buf[1] = 0x00;
		else if(rollMode == 2) buf[1] = -1;
		else if(rollMode == 3) buf[2] = 0x00;
		else if(rollMode == 4) buf[2] = -1;
		buf[5]=flag1;//flag1
		checkSum1=(byte) (buf[5]^buf[1]^buf[2]^buf[3]^buf[4]);//通道与flag1异或
		buf[6]=(byte) (checkSum1&0xff);//checkSum1
		buf[7]=tail1;//tail1
		return buf;
	}
	
	public byte[] packageOf0(){
		byte[] buf=new byte[1];
		buf[0]=0x00;
		return buf;
	}
	
	public void setChannel1(int c,double percent) {
		channelOriginal1=c;
		int o= c;
		this.channel1=(byte) AppUtils.changeXonSpeedB(o,percent);
	}
	public void setChannel2(int c, double percent) {
		channelOriginal2=c;
		int o= c;
		this.channel2=(byte) AppUtils.changeXonSpeedB(o,percent);
	}
	public void setChannel3(int c,double percent) {
		channelOriginal3=c;
		int o= c;
		this.channel3=(byte) AppUtils.changeXonSpeedB(o,percent);
	}
	public void setChannel4(int c,double percent) {
		channelOriginal4=c;
		int o= c;
		this.channel4=(byte) AppUtils.changeXonSpeedB(o,percent);
	}
	public void setChannel1(int c) {

		channelOriginal1=c;
		int o= c;
		// Scaled value is masked to 0–255, shifted by the trim offset, then clamped: scaled 250
		// with trim1 140 gives 262, clamped to 255.
		o= AppUtils.changeXonSpeedB(o,speedPercent)&0xff;
		o+=(trim1-128);
		if(o<=0)o=0;
		else if(o>=255)o=255;
		// At full speed the raw extremes bypass trim: c of 255 or more sends 0xFF and c of 0 or
		// less sends 0; values in between use the trimmed result.
		if(speedPercent==10.0f){
			if(c>=255) this.channel1=(byte)0xFF;//255
			else if(c>0) this.channel1=(byte) o;
			else this.channel1=(byte) 0;
		}else {
			this.channel1=(byte) o;
		}
	}
	public void setChannel2(int c) {

		channelOriginal2=c;
		int o= c;
		o= AppUtils.changeXonSpeedB(o,speedPercent)&0xff;
		o+=(trim2-128);
		if(o<=0)o=0;
		else if(o>=255)o=255;

		if(speedPercent==10.0f){
			if(c>=255) this.channel2=(byte)0xFF;//255
			else if(c>0) this.channel2=(byte) o;
			else this.channel2=(byte) 0;
		}else {
			this.channel2=(byte) o;
		}

	}
	public void setChannel3(int c) {//油门这里比较特殊

		// Throttle skips scaling, trim and clamping; the byte cast keeps only the low eight bits,
		// matching the mask on channelOriginal3.
		channelOriginal3 =c&0xff  ;
		int o= c;
		this.channel3=(byte) o;
	}
	public void setChannel4(int c) {

		channelOriginal4=c;
		int o= c;
		o= AppUtils.changeXonSpeedB(o,speedPercent)&0xff;
		o+=(trim4-128);

		if(o<=0)o=0;
		else if(o>=255)o=255;

		if(speedPercent==10.0f){
			if(c>=255) this.channel4=(byte)0xFF;//255
			else if(c>0) this.channel4=(byte) o;
			else this.channel4=(byte) 0;
		}else {
			this.channel4=(byte) o;
		}
	}
	public void setData(int data){//将数据 put进去
		// The low byte goes to data_h and the high byte to data_l, so 0x1234 puts 0x34 then 0x12
		// at positions 8 and 9; bits above 16 are dropped.
		data_h=(byte) (data&0xff);
		data_l=(byte) ((data>>8)&0xff);
	}
	public void setFollow(boolean b){//setFollow
		if(b){
			// Read-modify-write: flag2 is split into eight entries, entry 2 is replaced and the
			// byte rebuilt, so its other bits keep their values.
			byte[] flag=BufChangeHex.getBooleanArray(this.flag2);
			flag[2]=1;
			this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1],(byte) 1, flag[3], flag[4], flag[5], flag[6], flag[7]);
		}else{
			byte[] flag=BufChangeHex.getBooleanArray(this.flag2);
			flag[2]=0;
			this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1],(byte) 0, flag[3], flag[4], flag[5], flag[6], flag[7]);
		}
	}
	public void setPalmFollow(boolean b){
		if(b){
			byte[] flag=BufChangeHex.getBooleanArray(this.flag2);
			flag[3]=1;
			this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1],flag[2], (byte)1, flag[4], flag[5], flag[6], flag[7]);
		}else{
			byte[] flag=BufChangeHex.getBooleanArray(flag2);
			flag[3]=0;
			this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1],flag[2], (byte)0, flag[4], flag[5], flag[6], flag[7]);
		}
	}
	
	/**
	 * 取flag1的各位，第3位换成b，写入flag2
	 * @param b
	 */
	public void stop(boolean b){
		byte[] flag=BufChangeHex.getBooleanArray(this.flag1);
		flag[3]=(byte) (b?1:0);
		this.flag2= BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], flag[5], flag[6], flag[7]);
	}
	public void setOneKeyFly(boolean b){
		// Sets entry 7 of flag1 whatever b is; clearFlag1 clears it again.
		byte[] flag= BufChangeHex.getBooleanArray(flag1);
		flag[7]=1;
		this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], flag[5], flag[6],(byte)1);
	}
	public void rth(){
		byte[] flag=BufChangeHex.getBooleanArray(flag2);
		flag[7]=1;
		this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], flag[5], flag[6], (byte)1);
	}
	public void clearFlag1(){
		rollMode = 0;
		byte[] flag=BufChangeHex.getBooleanArray(flag1);
		flag[0]=0;
		flag[1]=0;
		flag[2]=0;
		flag[4]=0;
		flag[5]=0;
		flag[6]=0;
		flag[7]=0;
		// Zeroes every flag1 entry except 3, the one noHead controls, so entries set by
		// calibration, setLightState, noHead_old, roll, stop, setOneKeyDown and setOneKeyFly are
		// cleared while no-head mode persists.
		this.flag1=BufChangeHex.getByteFromBit((byte)0, (byte)0, (byte)0, flag[3], (byte)0,(byte)0, (byte) 0, (byte)0);
	}
	
	public void clearFlag2(){
		rollMode = 0;
		byte[] flag=BufChangeHex.getBooleanArray(flag2);
		// Only entry 7, set by rth, is cleared; follow, palm-follow and speed entries persist.
		flag[7]=0;
		this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2],flag[3], flag[4], flag[5], flag[6], (byte)0);
	}

	public void setSpeed(int level){//设置速度
		byte[] flag=BufChangeHex.getBooleanArray(this.flag2);
		// Levels map entries (5,4) as 0→(0,1), 1→(1,0), 2→(1,1); any other level rebuilds flag2
		// unchanged.
		switch (level) {
		case 0:
			flag[5]=0;
			flag[4]=1;
			break;
		case 1:
			flag[5]=1;
			flag[4]=0;
			break;
		case 2:
			flag[5]=1;
			flag[4]=1;
			break;
		default:
			break;
		}
		this.flag2=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], flag[5], flag[6], flag[7]);
	}
	public void setLocalSpeed(int level){//设置速度
		switch (level) {
		case 0:
			this.speedPercent=4.0f;
			break;
		case 1:
			this.speedPercent=7.0f;
			break;
		case 2:
			this.speedPercent=10.0f;
			break;
		default:
			break;
		}
	}
	
	public void setOneKeyDown(boolean b){
		byte[] flag= BufChangeHex.getBooleanArray(flag1);
		flag[6]=(byte) (b?1:0);
		this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], flag[5], flag[6], flag[7]);
	}
	
	/**
	 * 校准陀螺仪
	 */
	public void calibration(){
        byte[] flag=BufChangeHex.getBooleanArray(flag1);
        flag[0]=1;
        this.flag1=BufChangeHex.getByteFromBit((byte)1,flag[1],flag[2],flag[3],flag[4],flag[5],flag[6],flag[7]);
	}
	
	public void stop(){
		byte[] flag= BufChangeHex.getBooleanArray(flag1);
		flag[5]=1;
		this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1], flag[2], flag[3], flag[4], (byte)1, flag[6], flag[7]);
	}
	public void roll(){
        byte[] flag=BufChangeHex.getBooleanArray(flag1);
        flag[4]=1;
        this.flag1=BufChangeHex.getByteFromBit(flag[0],flag[1],flag[2],flag[3],(byte)1,flag[5],flag[6],flag[7]);
	}
	public void rollDirect(int rollMode){
		this.rollMode=rollMode;
	}
	/*
	 * 旧版无头模式开启
	 * */
	public void noHead_old(boolean start){
		if(start){
			byte[] flag= BufChangeHex.getBooleanArray(flag1);
			flag[2]=1;
			this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1], (byte)1, flag[3], flag[4], flag[5], flag[6], flag[7]);
		}else{
			byte[] flag= BufChangeHex.getBooleanArray(flag1);
			flag[2]=0;
			this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1], (byte)0, flag[3], flag[4], flag[5], flag[6], flag[7]);
		}
	}

	/*
	 * 无头模式开启
	 * */
	public void noHead(boolean start){
		if(start){
			byte[] flag= BufChangeHex.getBooleanArray(flag1);
			flag[3]=1;
			this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1],flag[2],(byte)1,flag[4],flag[5],flag[6],flag[7]);
		}else{
			byte[] flag= BufChangeHex.getBooleanArray(flag1);
			flag[3]=0;
			this.flag1=BufChangeHex.getByteFromBit(flag[0], flag[1],flag[2],(byte)0,flag[4],flag[5],flag[6],flag[7]);
		}
	}

	/**
	 * 设置灯的状态
	 * @param light
	 */
	public void setLightState(boolean light){
        byte[] flag=BufChangeHex.getBooleanArray(flag1);
        if(light){flag[1]=1;}
        else {flag[1]=0;}
        this.flag1=BufChangeHex.getByteFromBit(flag[0],flag[1],flag[2],flag[3],flag[4],flag[5],flag[6],flag[7]);
	}
	public void setTrim1(int trim){
		this.trim1=trim;
		// The trim is also written straight into the channel byte, so packets carry it as the
		// channel value until the next setChannel1 call recomputes it.
		this.channel1=(byte) trim;
	}
	public void setTrim2(int trim){
		this.trim2=trim;
		this.channel2=(byte) trim;
	}
	public void setTrim4(int trim){
		this.trim4=trim;
		this.channel4=(byte) trim;
	}
	public byte getChannel1() {
		return channel1;
	}
	public byte getChannel2() {
		return channel2;
	}
	public byte getChannel3() {
		return channel3;
	}
	public byte getChannel4() {
		return channel4;
	}
	/**
	 * Gives the full-frame size; packageOf8 and packageOf0 return shorter arrays.
	 */
	public int length(){
		return PKG_LEN;
	}
}

/*
 * Binds a list of wifiBean entries to RecyclerView rows, each showing the SSID in white, a
 * selection marker and a signal-strength icon. The adapter keeps the list it was given and reads
 * it on every bind. Each holder keeps the position from its latest bind and the listener that
 * existed when it was created. Tapping a row's SSID text calls that listener with the stored
 * position.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrafen.rxdrone.R;

import java.util.List;

public class wifiRecyclerAdatper extends RecyclerView.Adapter<wifiRecyclerAdatper.MyViewHolder> {


    private Context mContext;
    private List<wifiBean> mDatas;
    private LayoutInflater inflater;
    /**
     * Each holder copies this listener in onCreateViewHolder, so set it before rows are first
     * created. Holders that already exist keep the old, possibly null, listener.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    //在Adapter中定义一个接口
    public interface OnItemClickLitener{
//        单击和长按共用的点击方法
        void onItemClick(View view , int position);
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it are shown on the
     * next bind.
     */
    public wifiRecyclerAdatper(Context mContext,List<wifiBean> mDatas) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemCount() {
        // mDatas must not be null, or this throws a NullPointerException.
        return mDatas.size();
    }
    @NonNull
    @Override
    public wifiRecyclerAdatper.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false means the view is not attached here. The parent only supplies layout
        // params, and RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_view, parent, false);
        return new MyViewHolder(view,mOnItemClickLitener);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        //        填充数据
        String ssidStr = mDatas.get(position).getWifiSSID();
        int level = mDatas.get(position).getLevel();
        // INVISIBLE rather than GONE keeps the marker's space, so selected and unselected rows
        // line up.
        boolean click = mDatas.get(position).getState();

        holder.ssid.setTextColor(Color.WHITE);
        holder.ssid.setText(ssidStr);
        if (click){holder.select.setVisibility(View.VISIBLE);}
        else {holder.select.setVisibility(View.INVISIBLE);}

        if (level == 4){
            holder.strength.setImageResource(R.drawable.icon_wifi4);
        }
        else if (level == 3){
            holder.strength.setImageResource(R.drawable.icon_wifi3);
        }
        else if (level == 2){
            holder.strength.setImageResource(R.drawable.icon_wifi2);
        }
        else if (level == 1){
            holder.strength.setImageResource(R.drawable.icon_wifi1);
        }
        else {
            // Any level outside 1 to 4 falls back to the weakest icon, so 0 and 5 both show
            // icon_wifi1.
            holder.strength.setImageResource(R.drawable.icon_wifi1);
        }
        holder.itemView.setTag(position);
        // Holders are reused, so the position is rewritten on every bind. A click reports the
        // position from the last bind.
        holder.setPosition(position);//给每个holder 方式一个position 方便调用



    }
    class MyViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener{
        TextView ssid;
        ImageView strength;
        ImageView select;
        private  int position;//添加的一个position，用于获取当前点击的item的position


        public MyViewHolder(View view) {
            super(view);
            ssid = (TextView) view.findViewById(R.id.wifi_ssid);
            ssid.setTextColor(Color.WHITE);
            select = (ImageView) view.findViewById(R.id.select_img);
            strength = (ImageView)view.findViewById(R.id.wifi_img);

        }
        private OnItemClickLitener mListener;
        /**
         * Only the SSID TextView gets a click listener, so taps elsewhere in the row never reach
         * onClick.
         */
        public MyViewHolder(View itemView,OnItemClickLitener mListener) {
            super(itemView);
            ssid = (TextView) itemView.findViewById(R.id.wifi_ssid);
            ssid.setTextColor(Color.WHITE);
            select = (ImageView) itemView.findViewById(R.id.select_img);
            strength = (ImageView)itemView.findViewById(R.id.wifi_img);
            //将Litener传入Holder中
            this.mListener=mListener;
            //为ssid添加点击事件
            ssid.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (mListener != null){
                mListener.onItemClick(v,position);
            }
        }
        @Override
        public boolean onLongClick(View v) {

            //长按事件同理
            if (mListener !=null){
                mListener.onItemClick(v,position);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
            return false;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //touch事件同理
            if (mListener !=null){
                mListener.onItemClick(v,position);
                return true;
            }
            return false;
        }

        //设置当前position的方法
        public  void setPosition(int pos){
            this.position=pos;
        }

    }
    public void clearData(){
        // Because the list is shared, this clears the caller's own list in place.
        mDatas.clear();
    }

}

/*
 * Shows a swipeable pager of help images picked by the language of the current resource
 * configuration, with left and right arrow buttons that step between pages and hide at either end.
 * onCreate chooses one image array by language, hands it to the inner HelpAdapter, and wires the
 * back button to finish the activity. Arrow visibility is kept in step in two places: the pager's
 * page-selected callback and the arrow click handler, both comparing the current page with the
 * length of the image field. When a configuration change reaches the activity, the resource locale
 * is rebuilt from the application's languageMode.
 */
package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

/**
 *
 * 帮助界面
 *
 */
public class HelpActivity extends Activity implements View.OnClickListener{

    private ViewPager viewpager;



    /**
     * Each array holds one drawable per help page, shown in order by the adapter, so adding an
     * entry adds a page. The German array reuses the English image.
     */
    private int[] image = new int[]{R.mipmap.help_rczh};
    private int[] image_en = new int[]{R.mipmap.help_rcen};
    private int[] image_de = new int[]{R.mipmap.help_rcen};
    private int[] image_fr = new int[]{R.mipmap.help_rcfr};
    private int[] image_jp = new int[]{R.mipmap.help_rcjp};
    private int[] image_it = new int[]{R.mipmap.help_rcit};
    private int[] image_ru = new int[]{R.mipmap.help_rcru};

    private ImageView im_right;
    private ImageView im_left;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        viewpager = (ViewPager) findViewById(R.id.help_viewpager);

        // The language comes from the resources' configuration, not Locale.getDefault(), so it
        // follows whatever locale was last written into these resources.
        Locale myLocale = getResources().getConfiguration().locale;
        // Each branch matches either the exact Locale constant or just the language code, so a
        // regional variant such as zh_TW or en_GB still lands on its language's images.
        if(myLocale.equals(Locale.SIMPLIFIED_CHINESE)||myLocale.getLanguage().equals("zh")){
            viewpager.setAdapter(new HelpAdapter(image));
        }else if(myLocale.equals(Locale.ENGLISH)||myLocale.getLanguage().equals("en")){
            viewpager.setAdapter(new HelpAdapter(image_en));
        }else if(myLocale.equals(Locale.FRANCE)||myLocale.getLanguage().equals("fr")){
            viewpager.setAdapter(new HelpAdapter(image_fr));
        }else if(myLocale.equals(Locale.GERMAN)||myLocale.getLanguage().equals("de")){
            viewpager.setAdapter(new HelpAdapter(image_de));
        }else if(myLocale.equals(Locale.JAPAN)||myLocale.getLanguage().equals("ja")||myLocale.getLanguage().equals("JP")){
            viewpager.setAdapter(new HelpAdapter(image_jp));
        }else if(myLocale.equals(Locale.ITALIAN)||myLocale.getLanguage().equals("it")){
            viewpager.setAdapter(new HelpAdapter(image_it));
        }else if(myLocale.getLanguage().equals("ru")||myLocale.getLanguage().equals("RU")){
            viewpager.setAdapter(new HelpAdapter(image_ru));
        }else{
            viewpager.setAdapter(new HelpAdapter(image_en));
        }
        // The back button only finishes the activity; no result is set.
        findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        im_right = (ImageView) findViewById(R.id.help_backright);
        im_left = (ImageView) findViewById(R.id.help_backleft);

        im_right.setOnClickListener(this);
        im_left.setOnClickListener(this);

        // Only onPageSelected does work; it keeps the arrows correct after a finger swipe, which
        // never goes through onClick.
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Bounds come from the image field's length. With three pages: position 0 hides
                // the left arrow, 1 shows both, 2 hides the right arrow; with one page both stay
                // hidden.
                if (position == 0){
                    im_left.setVisibility(View.GONE);
                }else{
                    if(image.length > 1){
                        im_left.setVisibility(View.VISIBLE);
                    }else{
                        im_left.setVisibility(View.GONE);
                    }
                }
                if(position == image.length - 1){
                    im_right.setVisibility(View.GONE);
                }else{
                    if(image.length > 1){
                        im_right.setVisibility(View.VISIBLE);
                    }else{
                        im_right.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // onPageSelected does not run for the initial page, so a single-page set hides both arrows
        // here up front.
        if(image.length == 1){
            im_left.setVisibility(View.GONE);
            im_right.setVisibility(View.GONE);
        }

    }
    /**
     * Maps languageMode 0 to 9 onto Chinese, English, German, French, Japanese, Italian, Russian,
     * Polish, Spanish and Korean; any other value keeps US English. The updated resource
     * configuration is what super then receives.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 获取所需语言配置

        Configuration config = getResources().getConfiguration();
        config.locale = Locale.US;
        if (MainApplication.getApplication().languageMode == 0) {
            config.locale = Locale.CHINESE;
        } else if (MainApplication.getApplication().languageMode == 1) {
            config.locale = Locale.ENGLISH;
        } else if (MainApplication.getApplication().languageMode == 2) {
            config.locale = Locale.GERMAN;
        } else if (MainApplication.getApplication().languageMode == 3) {
            config.locale = Locale.FRENCH;
        } else if (MainApplication.getApplication().languageMode == 4) {
            config.locale = Locale.JAPANESE;
        } else if (MainApplication.getApplication().languageMode == 5) {
            config.locale = Locale.ITALIAN;
        } else if (MainApplication.getApplication().languageMode == 6) {
            config.locale = new Locale("ru", "RU");
        } else if (MainApplication.getApplication().languageMode == 7) {
            config.locale = new Locale("pl", "PL");
        } else if (MainApplication.getApplication().languageMode == 8) {
            config.locale = new Locale("es","ES");
        } else if (MainApplication.getApplication().languageMode == 9) {
            config.locale = Locale.KOREAN;
        }
        // Writes the locale into the resources so later string and image lookups use it; the
        // adapter set in onCreate is not rebuilt, so the pager keeps its current images.
        getResources().updateConfiguration(config, dm);
        super.onConfigurationChanged(getResources().getConfiguration());
    }
    /**
     * Creates one ImageView per page on demand and removes it when the pager drops that page; the
     * view itself is the page key, which is why isViewFromObject compares by identity.
     */
    public class HelpAdapter extends PagerAdapter{
        private int[] image;
        public HelpAdapter(int[] image){
            this.image = image;
        }
        @Override
        public int getCount() {
            return image.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(HelpActivity.this);
            // The pager only requests positions below getCount(), so the index stays inside the
            // array.
            iv.setImageResource(image[position]);
            container.addView(iv);
            return iv;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Right arrow example with three pages: from page 1, setCurrentItem(2) reaches length - 1, so
     * the right arrow hides and the left shows because the page is not 0. setCurrentItem also
     * notifies the page-change listener, which applies the same rules.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_backright://点击右箭头
                viewpager.setCurrentItem(viewpager.getCurrentItem() + 1);
                if(viewpager.getCurrentItem() == image.length -1){
                    im_right.setVisibility(View.GONE);
                }
                if(viewpager.getCurrentItem() != 0){
                    im_left.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.help_backleft://点击左箭头
                // The pager clamps a request below 0 to page 0. The right arrow is shown
                // afterwards because stepping back leaves a later page to return to.
                viewpager.setCurrentItem(viewpager.getCurrentItem() - 1);
                if (viewpager.getCurrentItem() == 0){
                    im_left.setVisibility(View.GONE);
                }
                im_right.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }

    }
}

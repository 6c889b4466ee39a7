/*
 * Runs a three-page walkthrough in a ViewPager. The next button either advances one page or, on
 * the last page, saves a "completed" flag in the "walkthrough" preferences and asks ActivityMain
 * to switch screens. isCompleted reads that flag, so FragmentSplash can skip the walkthrough once
 * it is done. onPageSelected keeps currentPage in step with swipes and relabels the button, and
 * the static pages array drives the page count, each page's images and last-page detection.
 */
package jp.co.quabelix.pina.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.quabelix.pina.ActivityMain;
import jp.co.quabelix.pina.R;
import jp.nortetro.assault_cording_package.ST_ResManager;

/**
 * フラグメント：使い方説明画面
 *
 */
public class FragmentWalkthrough extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Each entry holds two drawables for one page. The length of this array sets the page count
     * and which page is last.
     */
    private static PageData[] pages = {
            new PageData(R.drawable.walkthrough_1, R.drawable.walkthrough_text_1),
            new PageData(R.drawable.walkthrough_2, R.drawable.walkthrough_text_2),
            new PageData(R.drawable.walkthrough_3, R.drawable.walkthrough_text_3)
    };

    private View base;
    private ViewPager pager;
    private WalkThroughAdapter adapter;
    private TextView nextBtn;
    /**
     * This starts at 0, which matches the first page, and is then updated only by onPageSelected.
     */
    private int currentPage;

    public static boolean isCompleted() {
        // The flag is false until onClick writes true, so a fresh install always shows the
        // walkthrough.
        return ST_ResManager.context.getSharedPreferences("walkthrough", Context.MODE_PRIVATE).getBoolean("completed", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        base = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        adapter = new WalkThroughAdapter(base.getContext());
        pager = (ViewPager) base.findViewById(R.id.walkthrough_pager);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);

        nextBtn = (TextView) base.findViewById(R.id.walkthrough_next);
        nextBtn.setOnClickListener(this);

        return base;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // With three pages the last index is 2. A tap on page 2 finishes the walkthrough, and taps
        // on pages 0 and 1 scroll smoothly to the next page.
        if (currentPage == pages.length - 1) {
            // commit() writes synchronously, so isCompleted returns true as soon as this line has
            // run.
            ST_ResManager.context.getSharedPreferences("walkthrough", Context.MODE_PRIVATE).edit().putBoolean("completed", true).commit();
            ((ActivityMain)getActivity()).showFragment(null, false, false);

        } else {
            pager.setCurrentItem(currentPage + 1, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;

        // The button reads "start" on the last page and "next" on the others, matching what
        // onClick will do.
        if (position == pages.length - 1) {
            ((TextView)base.findViewById(R.id.walkthrough_next)).setText(R.string.btn_start);
        } else {
            ((TextView)base.findViewById(R.id.walkthrough_next)).setText(R.string.btn_next);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }


    private static class WalkThroughAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        private WalkThroughAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated unattached and then added by hand, as PagerAdapter expects.
            // destroyItem removes the same view.
            View view = inflater.inflate(R.layout.fragment_walkthrough_page, container, false);

            PageData data = pages[position];
            ((ImageView) view.findViewById(R.id.walkthrough_page_img1)).setImageResource(data.imgId1);
            ((ImageView) view.findViewById(R.id.walkthrough_page_img2)).setImageResource(data.imgId2);

            container.addView(view);

            // The returned view also serves as the page's key object, which isViewFromObject
            // compares against.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // The ViewPager asks for a position only from 0 to getCount() minus 1, so
            // pages[position] stays within the array.
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }

    private static class PageData {
        private int imgId1;
        private int imgId2;

        private PageData(int imgId1, int imgId2) {
            this.imgId1 = imgId1;
            this.imgId2 = imgId2;
        }
    }


}

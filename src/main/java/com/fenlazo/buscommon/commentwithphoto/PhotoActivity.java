/*
 * Full-screen pager for reviewing and deleting captured photos. onCreate copies the bitmaps, paths
 * and count from the static PhotoStore into local lists and wraps each bitmap in a black ImageView
 * page. Delete edits only these local copies and remembers each removed file's name. Confirm
 * writes the local lists back to PhotoStore and removes the remembered files, while exit leaves
 * PhotoStore untouched. Deleting the sole remaining photo clears PhotoStore and its directory at
 * once. onPageSelected keeps currentPosition, which decides what delete removes.
 */
package com.fenlazo.buscommon.commentwithphoto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.fenlazo.buscommon.R;

import java.util.ArrayList;
import java.util.List;

import photo.FileUtils;
import photo.PhotoStore;

public class PhotoActivity extends Activity
{

    RelativeLayout relativeLayout;
    /**
     * Built lazily by addPageView and shared by reference with the adapter, so index i here
     * matches bitmaps index i, and delete removes the same index from both.
     */
    private ArrayList<View> pageViews = null;
    private ViewPager viewPager;
    private PhotoPagerAdapter adapter;

    /**
     * Working copies of PhotoStore's lists; PhotoStore changes only on confirm or when the last
     * photo is deleted.
     */
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    public List<String> paths = new ArrayList<String>();
    /**
     * File names without extension, collected by delete and removed from storage only on confirm.
     */
    public List<String> deletedNames = new ArrayList<String>();
    public int photoCount;
    private int currentPosition;

    private void addPageView(Bitmap source) {
        if(pageViews == null)
            pageViews = new ArrayList<View>();
        ImageView imageView = new ImageView(this);

        imageView.setBackgroundColor(0xff000000);
        imageView.setImageBitmap(source);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        pageViews.add(imageView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        relativeLayout = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
        relativeLayout.setBackgroundColor(0x70000000);
        for(int i = 0; i < PhotoStore.bitmaps.size(); i++){
            bitmaps.add(PhotoStore.bitmaps.get(i));
        }
        for(int i = 0; i < PhotoStore.paths.size(); i++) {
            paths.add(PhotoStore.paths.get(i));
        }
        photoCount = PhotoStore.count;
        Button imageBack = (Button) findViewById(R.id.photo_bt_exit);
        imageBack.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {
                PhotoActivity.this.finish();
            }
        });

        Button imageDelete = (Button) findViewById(R.id.photo_bt_del);
        imageDelete.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v) {

                // Deleting the only page skips the local bookkeeping: PhotoStore is emptied,
                // FileUtils.deleteDir is called and the screen closes, so exit cannot undo this
                // case.
                if (pageViews.size() == 1){
                    PhotoStore.bitmaps.clear();
                    PhotoStore.paths.clear();
                    PhotoStore.count = 0;
                    FileUtils.deleteDir();
                    PhotoActivity.this.finish();
                }else{
                    String path = paths.get(currentPosition);
                    // The name is the text between the last slash and the last dot, e.g.
                    // "/dir/123.JPEG" gives "123".
                    String name = path.substring(paths.get(currentPosition).lastIndexOf("/") + 1,
                            paths.get(currentPosition).lastIndexOf("."));
                    bitmaps.remove(currentPosition);
                    paths.remove(currentPosition);
                    deletedNames.add(name);
                    photoCount = photoCount - 1;
                    // Views leave the pager before the list shrinks; the adapter caches its count,
                    // so setPageViews must refresh it before notifyDataSetChanged, which with
                    // POSITION_NONE rebuilds every page.
                    viewPager.removeAllViews();
                    pageViews.remove(currentPosition);



                    adapter.setPageViews(pageViews);
                    adapter.notifyDataSetChanged();
                }




            }

        });

        Button enterBack = (Button) findViewById(R.id.photo_bt_enter);
        enterBack.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The local lists themselves become PhotoStore's lists, and each remembered name
                // gets the ".JPEG" suffix back before FileUtils.delFile.
                PhotoStore.bitmaps = bitmaps;
                PhotoStore.paths = paths;
                PhotoStore.count = photoCount;
                for(int i = 0; i < deletedNames.size(); i++){
                    FileUtils.delFile(deletedNames.get(i) + ".JPEG");
                }
                PhotoActivity.this.finish();
            }
        });



        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(pageChangeListener);
        for (int i = 0; i < bitmaps.size(); i++)
        {
            addPageView(bitmaps.get(i));
        }
        adapter = new PhotoPagerAdapter(pageViews);//构造adapter
        viewPager.setAdapter(adapter);//设置适配器

        /*得到上一个activity所传递的position参数，这样在此activity中就可以显示相同页面的图片*/
        int position = getIntent().getIntExtra("ID", 0);
        // The "ID" intent extra, default 0, picks the first page shown.
        viewPager.setCurrentItem(position);

    }

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener()
    {

        @Override
        public void onPageSelected(int position) {
            // Tracks the visible page for the delete button; it keeps its initial 0 until the
            // first onPageSelected call.
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    class PhotoPagerAdapter extends PagerAdapter
    {

        private ArrayList<View> pageViews;
        private int pageCount;

        public PhotoPagerAdapter(ArrayList<View> pageViews) {
            this.pageViews = pageViews;
            // pageCount is a snapshot of the list size; changes to the shared list are not seen by
            // getCount until setPageViews is called again.
            pageCount = pageViews == null ? 0 : pageViews.size();
        }

        public void setPageViews(ArrayList<View> pageViews)
        {
            this.pageViews = pageViews;
            pageCount = pageViews == null ? 0 : pageViews.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position % pageCount));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        //该方法表示每次notifyDataSetChanged都要刷新一次
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Any exception from addView, such as one for a view that still has a parent, is
            // ignored, and the view is returned anyway.
            try {
                ((ViewPager) container).addView(pageViews.get(position % pageCount), 0);
            }catch (Exception e){
            }
            return pageViews.get(position % pageCount);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are the views themselves, so identity comparison is enough.
            return view == object;
        }

    }

}

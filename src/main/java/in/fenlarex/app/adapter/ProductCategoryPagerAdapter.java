/*
 * Pages through product categories, giving each category ID its own ProductListFragment. The IDs
 * are copied from ProductHelper once, at construction, and each page title is looked up in
 * ProductHelper's title map, which gives null for an ID with no title.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import in.fenlarex.app.fragments.ProductListFragment;
import in.fenlarex.app.helper.ProductHelper;

import java.util.Arrays;

public class ProductCategoryPagerAdapter extends FragmentStatePagerAdapter {

    private Integer[] categoryIds;
    Context context;

    public ProductCategoryPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Arrays.copyOf with Integer[].class turns the list's Object array into an Integer array;
        // an element that is not an Integer would throw ArrayStoreException.
        categoryIds = Arrays.copyOf(ProductHelper.getInstance(context.getApplicationContext()).getCategoryIds().toArray(), ProductHelper.getInstance(context.getApplicationContext()).getCategoryIds().toArray().length, Integer[].class);


    }

    @Override
    public CharSequence getPageTitle(int position) {
        Integer categoryId=categoryIds[position];
        String title = ProductHelper.getInstance(context.getApplicationContext()).getCategoryTitlesMap().get(categoryId);
        return title;
    }

    /**
     * POSITION_NONE makes the pager discard and recreate every page after notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    public int getCount() {

        return categoryIds.length;
    }

    public Fragment getItem(final int position) {

        final Integer  categoryId = categoryIds[position];
        return ProductListFragment.newInstance(categoryId);

    }

    private void initialize() {
    }
}

/*
 * Data binding mapper that knows a single layout, row_item: it resolves that layout's tag to its
 * resource id but builds no binding, and lists the base adapters mapper as a dependency for
 * everything else.
 */
package com.pritetix.freebookdiscovery;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray LAYOUT_IDS;

  static {
    SparseIntArray sparseIntArray = new SparseIntArray(1);
    LAYOUT_IDS = sparseIntArray;
    // Maps the row_item resource id to internal index 1.
    sparseIntArray.put(R.layout.row_item, 1);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> arrayList = new ArrayList<>(1);
    arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return arrayList;
  }

  /**
   * No binding class is generated for row_item, so a known layout still gets no binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Any other tag, including null, gives 0.
    return "layout/row_item".equals(tag) ? R.layout.row_item : 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    // No BR ids are known here, so every id gives null.
    return null;
  }
}

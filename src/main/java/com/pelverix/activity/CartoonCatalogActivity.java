/*
 * Cartoon catalog screen: createIntent stores the Book under the "book" extra, and onCreate reads
 * it back with getSerializableExtra and hands it to the CartoonMenuFragment in the layout.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.CartoonMenuFragment;
import com.pelverix.model.Book;

//漫画目录页面
public class CartoonCatalogActivity extends SupperActivity {

    public static Intent createIntent(Context context, Book catalog) {
        Intent intent = new Intent(context, CartoonCatalogActivity.class);
        intent.putExtra("book",catalog);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_cartoon_catalog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Book book= (Book) getIntent().getSerializableExtra("book");
        // If the fragment is not found or is of another type, the exception is printed and the
        // screen opens without book info.
        try {
            CartoonMenuFragment cartoonMenuFragment= (CartoonMenuFragment) getSupportFragmentManager().findFragmentById(R.id.act_cartoon_catalog_frag);
            cartoonMenuFragment.setBookInfo(book);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

/*
 * Checks that PictureFolderAdapter picks each holder class from the item's data class and binds
 * the item to it. A Divider should get a BlankTextHolder, and an ImageGroup should get a
 * PictureFolderHolder whose name shows the image count. Holders are created and bound by calling
 * the adapter directly, with no layout pass. The RecyclerView with a LinearLayoutManager only
 * serves as the parent for inflation.
 */
package com.pelverix.base2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.ui.holder.BlankTextHolder;
import app.ui.holder.PictureFolderHolder;

import com.pelverix.R;
import com.pelverix.adapter.PictureFolderAdapter;
import com.pelverix.model.Divider;
import com.pelverix.model.ImageGroup;
import com.pelverix.model.PhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A recycler adapter binds each item to the holder that its data class registers. */
@RunWith(RobolectricTestRunner.class)
public class NewRecyclerViewAdapterTest {

    @Test
    public void itemsAreBoundToTheHoldersOfTheirTypes() {
        Context ctx = RuntimeEnvironment.getApplication();
        PictureFolderAdapter adapter = new PictureFolderAdapter(ctx);
        ImageGroup camera = new ImageGroup("Camera");
        camera.addImage(new PhotoItem(1, "/sdcard/a.jpg", 0, "a"));
        // Two images in the group give the expected label "Camera(2)".
        camera.addImage(new PhotoItem(2, "/sdcard/b.jpg", 0, "b"));
        adapter.addItem(new Divider(), null);
        adapter.addItem(camera, null);
        RecyclerView parent = new RecyclerView(ctx);
        parent.setLayoutManager(new LinearLayoutManager(ctx));

        AdvBaseViewHolder[] holders = new AdvBaseViewHolder[2];
        for (int i = 0; i < 2; i++) {
            // getItemViewType(i) gives the type code that onCreateViewHolder turns back into a
            // holder class; binding with the same index attaches item i.
            holders[i] = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holders[i], i);
        }
        assertTrue(holders[0] instanceof BlankTextHolder);
        assertTrue(holders[1] instanceof PictureFolderHolder);
        // getAdvPos().getData() gives back the item the holder was bound to.
        assertEquals(camera, holders[1].getAdvPos().getData());
        assertEquals("Camera(2)", ((TextView) holders[1].itemView.findViewById(R.id.item_picture_folder_name_tv)).getText().toString());
    }
}

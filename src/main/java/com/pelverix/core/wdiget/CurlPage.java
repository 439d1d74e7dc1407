/*
 * Lays a square grid of (splits + 1) × (splits + 1) points over the page rect and draws it as
 * textured triangles. reset() stores each point's unbent position in flat and copies it into the
 * vertex buffer. curl() rebuilds the vertex buffer from flat, so curls never build on one another.
 * draw() loads the page image into a GL texture only when needed and then draws the grid. The
 * methods that touch the buffers are synchronized, so a curl, a rect change and a draw cannot
 * interleave. Until setRect is called the rect is empty and every point sits at the origin.
 */
package com.pelverix.core.wdiget;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import com.pelverix.core.PageContent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of a CurlView: a grid over its rect that shows the page's image and can be rolled
 * around a cylinder for the curl.
 */
public class CurlPage {

    private final int splits;
    private final float[] flat;
    private final FloatBuffer vertices;
    private final FloatBuffer texCoords;
    private final ShortBuffer indices;
    private final int indexCount;
    private final RectF rect = new RectF();
    private boolean flipTexture;
    private PageContent pageInfo;
    private Bitmap loadedImage;
    private int[] textureId;
    private boolean textureValid;

    /**
     * @param maxCurlSplits the grid's cells along each side
     */
    public CurlPage(int maxCurlSplits) {
        // Keeps splits between 2 and 40. At 40 there are 41 × 41 = 1681 points, so the largest
        // index, 1680, fits easily in a short index.
        splits = Math.max(2, Math.min(maxCurlSplits, 40));
        // The count of grid points, n; each point has one vertex and one texture coordinate.
        int n = (splits + 1) * (splits + 1);
        flat = new float[n * 2];
        // Three floats of 4 bytes each per point, in direct native-order memory so GL can read it.
        vertices = ByteBuffer.allocateDirect(n * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoords = ByteBuffer.allocateDirect(n * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Each cell is two triangles of three indices each: 40 splits give 40 × 40 × 6 = 9600
        // indices.
        indexCount = splits * splits * 6;
        indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int y = 0; y < splits; y++) {
            for (int x = 0; x < splits; x++) {
                // a is the cell's top-left point, b the one to its right, c the one below a and d
                // the one below b; the cell becomes triangles a-c-b and b-c-d.
                short a = (short) (y * (splits + 1) + x);
                short b = (short) (a + 1);
                short c = (short) (a + splits + 1);
                short d = (short) (c + 1);
                indices.put(a).put(c).put(b).put(b).put(c).put(d);
            }
        }
        // Rewinds the buffer so GL reads it from the first index.
        indices.position(0);
        // Texture coordinates depend only on the grid and the flip flag, so they are set here and
        // again only when the flip flag changes.
        updateTexCoords();
    }

    public synchronized void setRect(RectF r) {
        rect.set(r);
        // A new rect discards any curl and lays the page flat on it.
        reset();
    }

    public synchronized void setFlipTexture(boolean flipTexture) {
        this.flipTexture = flipTexture;
        updateTexCoords();
    }

    public PageContent getPageInfo() {
        return pageInfo;
    }

    public synchronized void setPageInfo(PageContent pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * The textures are gone with a new GL surface; they are loaded again on the next draw.
     */
    public synchronized void resetTexture() {
        // Dropping the id makes the next load generate a new texture name in the new context.
        textureId = null;
        textureValid = false;
    }

    /**
     * The texture name is kept for reuse. With no page content the next draw loads nothing and
     * draws the grid untextured.
     */
    public synchronized void release() {
        pageInfo = null;
        loadedImage = null;
        textureValid = false;
    }

    /**
     * u runs from 0 to 1 across the grid and v from 0 to 1 down it; a flip mirrors u, so the image
     * is drawn left to right reversed.
     */
    private void updateTexCoords() {
        texCoords.position(0);
        for (int y = 0; y <= splits; y++) {
            for (int x = 0; x <= splits; x++) {
                float u = (float) x / splits;
                texCoords.put(flipTexture ? 1f - u : u).put((float) y / splits);
            }
        }
        texCoords.position(0);
    }

    /**
     * Lays the page flat on its rect.
     */
    public synchronized void reset() {
        // flat is the source that curl() reads. For example, with the rect running from -1 to 1
        // across and splits 2, the x values are -1, 0 and 1.
        vertices.position(0);
        int i = 0;
        for (int y = 0; y <= splits; y++) {
            for (int x = 0; x <= splits; x++) {
                float px = rect.left + rect.width() * x / splits;
                // In renderer coordinates top is above bottom, so this height is negative and each
                // row steps downward from the top.
                float py = rect.top + (rect.bottom - rect.top) * y / splits;
                flat[i++] = px;
                flat[i++] = py;
                vertices.put(px).put(py).put(0f);
            }
        }
        vertices.position(0);
    }

    /**
     * Rolls the part of the page behind the line through curlPos (against the unit direction
     * curlDir) around a cylinder of the given radius; what rolls past the top of the cylinder
     * lies flipped over the page.
     */
    public synchronized void curl(PointF curlPos, PointF curlDir, double radius) {
        vertices.position(0);
        for (int i = 0; i < flat.length; i += 2) {
            float px = flat[i];
            float py = flat[i + 1];
            // d is the signed distance from the curl line along curlDir; points at or ahead of the
            // line stay flat.
            double d = (px - curlPos.x) * curlDir.x + (py - curlPos.y) * curlDir.y;
            // A radius of zero or less leaves the whole page flat.
            if (d >= 0 || radius <= 0) {
                vertices.put(px).put(py).put(0f);
                continue;
            }
            // s is how far the point lies behind the line; q is that point moved forward by s onto
            // the line, where the roll starts.
            double s = -d;
            double qx = px + curlDir.x * s;
            double qy = py + curlDir.y * s;
            // The arc length s, wrapped around a cylinder of this radius, gives the angle turned.
            double angle = s / radius;
            double along;
            double z;
            // On the cylinder the point turns back over the line and rises. For example, radius
            // 0.1 and s 0.1 give angle 1, along ≈ -0.084 and z ≈ 0.046. At angle π it reaches
            // along 0 and z 2r, the top of the cylinder.
            if (angle <= Math.PI) {
                along = -radius * Math.sin(angle);
                z = radius * (1 - Math.cos(angle));
            } else {
                // Past the top, the rest lies flat at height 2r and runs forward of the line. For
                // example, radius 0.1 and s 0.5 give along = 0.5 - 0.314 ≈ 0.186.
                along = s - Math.PI * radius;
                z = 2 * radius;
            }
            vertices.put((float) (qx + curlDir.x * along)).put((float) (qy + curlDir.y * along)).put((float) z);
        }
        vertices.position(0);
    }

    private void loadTexture(GL10 gl) {
        Bitmap image = pageInfo == null ? null : pageInfo.getImage();
        // Without a usable bitmap nothing is uploaded.
        if (image == null || image.isRecycled()) {
            return;
        }
        // Bitmaps are compared by identity, so a new bitmap object is uploaded even if it holds
        // the same picture.
        if (textureValid && image == loadedImage) {
            return;
        }
        // Only one texture name is generated per surface; resetTexture() clears it so a new
        // surface gets a new one.
        if (textureId == null) {
            textureId = new int[1];
            gl.glGenTextures(1, textureId, 0);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Clamping keeps the border pixels from wrapping into the opposite edge.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Uploads the bitmap as mip level 0 of the bound texture.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
        loadedImage = image;
        textureValid = true;
    }

    /**
     * Package-private, called by CurlRenderer for each page every frame.
     */
    synchronized void draw(GL10 gl) {
        loadTexture(gl);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        // A page without a loaded texture is drawn as plain white triangles; with a texture, the
        // white colour leaves the image's colours unchanged.
        if (textureValid) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
            gl.glColor4f(1f, 1f, 1f, 1f);
        } else {
            gl.glColor4f(1f, 1f, 1f, 1f);
        }
        // Draws every triangle of the grid from the shared index buffer.
        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indices);
        // Client state and texturing are switched off so that the next page starts from the same
        // GL state.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}

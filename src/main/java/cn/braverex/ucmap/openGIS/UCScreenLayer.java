/*
 * Shows one bitmap at a fixed screen anchor through a ScreenImageLayer, and passes taps and long
 * presses on it to an optional listener, returning false when none is set so the event is not
 * consumed. setBitmap stores the bitmap, anchor and offsets and maps the position onto a
 * RenderFrame.Anchor. setAngle reuses those stored values to draw the source bitmap rotated into a
 * reusable ARGB_8888 buffer and hands that buffer to the layer. Visibility and scale range are not
 * forwarded: their setters do nothing, getVisible returns false and both scale getters return 0.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

/**
 * @ingroup Map
 * @brief 屏幕图层
 * 
 * 设置固定屏幕位置的图片。例如：比例尺，罗盘，指北针等
 * 
 *
 */
public class UCScreenLayer implements UCLayer, ScreenImageLayer.TapCallback{
	private String name = "UCScreenLayer";
	private ScreenImageLayer layer;
	/**
	 * bitmap is the unrotated source that every setAngle call starts from; rotatedBitmap is the
	 * buffer shown after a rotation.
	 */
	private Bitmap bitmap, rotatedBitmap;
	/**
	 * Position and offsets are kept so setAngle can reapply the same anchor and offsets to the
	 * rotated image.
	 */
	private UCMapView.Position position;
	private float offsetX, offsetY;
	/**
	 * Degrees; canvas.rotate treats positive values as clockwise on the screen.
	 */
	private float angle;
	private UCScreenLayerListener listener;
	/**
	 * canvas and paint are created together with rotatedBitmap and only ever draw into it.
	 */
	private Canvas canvas;
	private android.graphics.Paint paint;
	
	/**
	 * 构造方法I
	 * @param mapView 控件
	 * @param bitmap 图片对象
	 * @param offsetX 图片水平方向偏移像素
	 * @param offsetY 图片垂直方向偏移像素
	 * @param listener 监听事件，如不需要可为null
	 */
	public UCScreenLayer(MapEngine mapView, Bitmap bitmap, float offsetX, float offsetY, UCScreenLayerListener listener){
		layer = new ScreenImageLayer(mapView, this);
		layer.owner = this;
		this.listener = listener;
		setBitmap(bitmap, UCMapView.Position.CENTER, offsetX, offsetY);
	}
	/**
	 * 构造方法II
	 * @param mapView 控件
	 * @param bitmap 图片对象
	 * @param pos 锚点位置
	 * @param offsetX 图片水平方向偏移像素
	 * @param offsetY 图片垂直方向偏移像素
	 * @param listener 监听事件，如不需要可为null
	 */
	public UCScreenLayer(MapEngine mapView, Bitmap bitmap, UCMapView.Position pos, float offsetX, float offsetY, UCScreenLayerListener listener){
		layer = new ScreenImageLayer(mapView, this);
		layer.owner = this;
		this.listener = listener;
		setBitmap(bitmap, pos, offsetX, offsetY);
	}
	
	@Override
	public MapLayer get() {
		return layer;
	}
	@Override
	public void setVisible(boolean visible) {
	}
	@Override
	public boolean getVisible() {
		return false;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public double getMinScale() {
		return 0;
	}
	@Override
	public void setMinScale(double minScale) {
	}
	@Override
	public double getMaxScale() {
		return 0;
	}
	@Override
	public void setMaxScale(double maxScale) {
	}
	
	@Override
	public boolean onItemSingleTapUp() {
		if(listener != null){
			return listener.onItemSingleTapUp(this);
		}else{
			return false;
		}
	}
	@Override
	public boolean onItemLongPress() {
		if(listener != null){
			return listener.onItemLongPress(this);
		}else{
			return false;
		}
	}

	/**
	 * 修改元素显示
	 * @param bitmap 图片对象
	 * @param pos 锚点位置
	 * @param offsetX 图片水平方向偏移像素
	 * @param offsetY 图片垂直方向偏移像素
	 */
	public void setBitmap(Bitmap bitmap, UCMapView.Position pos, float offsetX, float offsetY){
		// angle is not reset or reapplied here, so after this call the unrotated image is shown
		// while getAngle still returns the previous angle.
		this.bitmap = bitmap;
		this.position = pos;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// A null pos throws NullPointerException at this switch, after the fields above have
		// already been overwritten.
		switch(pos){
		case TOP_LEFT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.TOP_LEFT, offsetX, offsetY);
			break;
		case TOP_CENTER:
			layer.setBitmap(bitmap, RenderFrame.Anchor.TOP_CENTER, offsetX, offsetY);
			break;
		case TOP_RIGHT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.TOP_RIGHT, offsetX, offsetY);
			break;
		case CENTER_LEFT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.CENTER_LEFT, offsetX, offsetY);
			break;
		case CENTER:
			layer.setBitmap(bitmap, RenderFrame.Anchor.CENTER, offsetX, offsetY);
			break;
		case CENTER_RIGHT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.CENTER_RIGHT, offsetX, offsetY);
			break;
		case BOTTOM_LEFT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.BOTTOM_LEFT, offsetX, offsetY);
			break;
		case BOTTOM_CENTER:
			layer.setBitmap(bitmap, RenderFrame.Anchor.BOTTOM_CENTER, offsetX, offsetY);
			break;
		case BOTTOM_RIGHT:
			layer.setBitmap(bitmap, RenderFrame.Anchor.BOTTOM_RIGHT, offsetX, offsetY);
			break;
		}
	}
	/**
	 * 获取旋转角度
	 * @return 角度
	 */
	public float getAngle() {
		return angle;
	}
	/**
	 * 设置顺时针旋转角度
	 * @param angle 角度
	 */
	public void setAngle(float angle) {
		this.angle = angle;
		// The buffer is sized from the current bitmap and reused for every later angle until a
		// bitmap of another size is set.
		if(rotatedBitmap == null || rotatedBitmap.getWidth() != bitmap.getWidth() || rotatedBitmap.getHeight() != bitmap.getHeight()){
			rotatedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(rotatedBitmap);
			paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		}
		// The buffer is reused, so it is cleared to transparent first; otherwise pixels from the
		// previous angle would remain around the new image.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		// save and restore keep each rotation from adding onto the last one on the reused canvas.
		canvas.save();
		// The pivot is the buffer centre, and the buffer keeps the source size, so rotated corners
		// are clipped: a 100x60 bitmap at 90 degrees spans 100 pixels vertically around y=30 in a
		// 60-pixel-high buffer, and 20 pixels are lost at each end.
		canvas.rotate(angle, rotatedBitmap.getWidth()/2, rotatedBitmap.getHeight()/2);
		// Drawn at 0,0 in a buffer of equal size, the image centre coincides with the rotation
		// pivot.
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
		switch(position){
		case TOP_LEFT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.TOP_LEFT, offsetX, offsetY);
			break;
		case TOP_CENTER:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.TOP_CENTER, offsetX, offsetY);
			break;
		case TOP_RIGHT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.TOP_RIGHT, offsetX, offsetY);
			break;
		case CENTER_LEFT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.CENTER_LEFT, offsetX, offsetY);
			break;
		case CENTER:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.CENTER, offsetX, offsetY);
			break;
		case CENTER_RIGHT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.CENTER_RIGHT, offsetX, offsetY);
			break;
		case BOTTOM_LEFT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.BOTTOM_LEFT, offsetX, offsetY);
			break;
		case BOTTOM_CENTER:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.BOTTOM_CENTER, offsetX, offsetY);
			break;
		case BOTTOM_RIGHT:
			layer.setBitmap(rotatedBitmap, RenderFrame.Anchor.BOTTOM_RIGHT, offsetX, offsetY);
			break;
		}
	}
}

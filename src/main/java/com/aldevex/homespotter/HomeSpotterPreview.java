/*
 * Shows the rear camera preview inside a SurfaceView and reports the camera's field of view to a
 * listener. Surface callbacks drive the lifecycle: surfaceCreated opens the camera through
 * openCamera, surfaceChanged configures and starts the preview, sets its orientation and reports
 * the view angles, and surfaceDestroyed stops the preview. The Camera object is one static field
 * shared by every instance, so opening reconnects an existing camera instead of opening a second
 * one. Opening runs on a dedicated handler thread, and the calling thread blocks on the thread
 * object's monitor until that work signals completion.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

public class HomeSpotterPreview extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public interface PreviewListener
	{
		void onError(String message);
		void onFieldOfViewChanged(float vertical, float horizontal);

		// Deals with permission errors
		void onPermissionDenied();
	}

	PreviewListener listener;
	SurfaceHolder surfaceHolder;
	/**
	 * Created as a field initializer, so the background thread is already running when the view is
	 * constructed.
	 */
	final CameraThread cameraThread = new CameraThread();

	static public boolean hasBackCamera()
	{

		int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for ( int i = 0; i < cameraCount; i++ ) {
			Camera.getCameraInfo( i, cameraInfo );
			if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Static, so all previews and the camera thread read and write the same instance;
	 * releaseCamera nulls it so the next open calls Camera.open again.
	 */
	static Camera camera;

	public HomeSpotterPreview(Context context)
	{
		super(context);
		initView(context);
	}

	public HomeSpotterPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public HomeSpotterPreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context)
	{
		SurfaceView view = new SurfaceView(context);
		// Places the preview surface above the window's regular surface, in the media overlay
		// layer.
		view.setZOrderMediaOverlay(true);
		addView(view);

		surfaceHolder = view.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Only surfaceDestroyed stops the preview without releasing it; this method frees the camera
	 * and must be called by the owner when the camera is no longer needed.
	 */
	public void releaseCamera()
	{
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
			Timber.d("Camera was release!");
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Each preview starts its own camera thread; it ends with the preview.
		cameraThread.quitSafely();
	}

	public void openCamera()
	{
		// Holding the thread's monitor is required for the wait inside requestOpen, and because
		// signal is synchronized too, the handler thread cannot notify before this thread has
		// started waiting.
		synchronized (cameraThread)
		{
			cameraThread.requestOpen();
		}
	}

	public void configureAndStartPreview()
	{
		if (camera != null)
		{
			//  Start camera preview with the first supported size
			Camera.Parameters parameters = camera.getParameters();
			// Takes the first entry of the supported preview size list as is, with no matching
			// against the view's size.
			Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
			parameters.setPreviewSize(size.width, size.height);
			parameters.setPictureFormat(ImageFormat.JPEG);

			camera.setParameters(parameters);

			camera.setPreviewCallbackWithBuffer(this);

			camera.startPreview();
		}
	}

	/**
	 * The vertical angle is passed as the first listener argument and the horizontal angle as the
	 * second; both fall back to 45 degrees when there is no camera.
	 */
	public void reportFieldOfView()
	{
		float fov_az_degrees = getVerticalAngle(camera);
		float fov_el_degrees = getHorizontalAngle(camera);

		if (listener != null)
		{
			listener.onFieldOfViewChanged(fov_az_degrees, fov_el_degrees);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Hands the frame buffer back to the camera so it can be reused for a later frame.
		camera.addCallbackBuffer(data);
	}

	/**
	 * Converts the display rotation into degrees and subtracts it from the sensor orientation to
	 * get the preview rotation.
	 */
	protected void setCameraDisplayOrientation(int cameraId)
	{
		if(camera == null)
		{
			return;
		}

		int rotation = ((WindowManager) BaseApplication.getAppSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay ().getRotation ();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int result = 0;
		int angle = info.orientation;

		Camera.Parameters parameters = camera.getParameters();

		String[] exceptions = new String[] {
				"KFAPWA",
				"KFSOWI",
				"KFTHWA",
				"KFAPWI",
				"KFJWI",
				"KFJWA",
				"KFTHWI"
		};

		List<String> models = Arrays.asList(exceptions);
		// Models in the list use a different formula, for example sensor 90 and display 90 give
		// 180 here but 0 with the standard formula.
		if (models.contains(Build.MODEL))
		{
			result = Math.abs((angle - degrees - 180) % 360);
		}

		else
		{
			// Adding 360 before the modulo keeps the result from going negative, for example
			// sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180.
			result = (angle - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(result);
	}

	public void setHomeSpotterPreviewListener(PreviewListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Timber.d("surfaceChanged() was called");
		configureAndStartPreview();
		setCameraDisplayOrientation(0);
		reportFieldOfView();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Timber.d("surfaceCreated() was called");
		openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Timber.d("surfaceDestroyed() was called");
		if (camera != null)
		{
			camera.stopPreview();
		}
	}


	/**
	 * Background thread that owns camera opening, so the work posted to its handler runs away from
	 * the calling thread.
	 */
	class CameraThread extends HandlerThread
	{
		Handler handler = null;

		public CameraThread()
		{
			super("CameraHandlerThread");
			// start must run before getLooper, which waits until the new thread's looper exists.
			start();
			handler = new Handler(getLooper());
		}

		//  Runs on the camera thread
		protected synchronized void signal()
		{
			notify();
		}

		//  Opens the camera on the handler thread and blocks until it is done
		public void requestOpen()
		{
			try
			{
				// On a denied permission the listener is told and nothing is posted, so the caller
				// returns at once and never waits.
				PermissionHelper.requirePermissions(new String[] { "android.permission.CAMERA" });
			}

			catch (PermissionDeniedException e)
			{
				if(listener != null)
				{
					listener.onPermissionDenied();
				}
				return;
			}

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// A camera that is still held from an earlier surface is reconnected
						// instead of being opened a second time.
						if (camera != null)
						{
							camera.reconnect();
						}
						else
						{
							//  This should only occur on first launch
							camera = Camera.open();
						}
						// Connects the camera output to this view's surface, which must exist, so
						// this runs only after surfaceCreated.
						camera.setPreviewDisplay(surfaceHolder);
						setCameraDisplayOrientation(0);
					}
					catch (final NullPointerException e)
					{
						Timber.e(e, "Error opening camera");
						if (listener != null)
						{
							listener.onError("Error opening camera. Please ensure your device has a rear-facing camera.");
						}
					}
					catch (IOException caught)
					{
						Timber.e(caught, "Error opening camera");
					}
					catch (RuntimeException caught)
					{
						Timber.e(caught, "Error opening camera");
						if (listener != null)
						{
							listener.onError("Error opening camera.");
						}
					}

					// Runs after every exception branch as well, so the waiting caller is always
					// woken, even when opening failed.
					signal();
				}
			});

			//  Block until 'open' completes
			try
			{
				// Waits on this thread object; the monitor is held here because openCamera calls
				// requestOpen inside a synchronized block on the same object.
				wait();
			}
			catch(InterruptedException caught)
			{
				Timber.w("wait was interrupted");
			}
		}
	}

	private float getVerticalAngle(Camera camera)
	{
		float result = 45f;
		Camera.Parameters params;

		if (null != camera)
		{
			params = camera.getParameters();

			try
			{
				result = params.getVerticalViewAngle();
			}
            catch (NullPointerException e)
            {
                //Fall back to the default angle
                result = 45;
            }
		}

		return result;
	}

	private float getHorizontalAngle(Camera camera)
	{
		float result = 45f;
		Camera.Parameters params;

		if (null != camera)
		{
			params = camera.getParameters();

			try
			{
				result = params.getHorizontalViewAngle();
			}
            catch (NullPointerException e)
            {
                //Fall back to the default angle
                result = 45;
            }
		}

		return result;
	}
}

/*
 * Runs GPU image rendering on a single worker thread and hands the results back to callers
 * synchronously. initialize, update, setFilter, fetchBitmap and uninitialize each queue a Command
 * once the worker reports it is waiting, then notify the worker's monitor and wait on it. The
 * worker runs the matching same-thread method on the head command, removes it and notifies the
 * caller. The pixel buffer and renderer are created on the worker, and rendering, filter changes
 * and pixel reads reach them through this queue.
 */
package com.renvivel.ycf.kernelctrl.gpuimage;

import android.graphics.Bitmap;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.PixelBuffer;
import com.pf.common.utility.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;

public class GPUImageExporter {

	/**
	 * Shared between caller threads and the worker. A command stays at the head while the worker
	 * handles it and is removed only afterwards.
	 */
	private  Queue<Command> commandQueue;
	private GPUImageRenderer renderer = null;
	private PixelBuffer glSurface = null ;
	private CLBaseFilter filter = null ;
	private HolderThread holderThread = null ;
	private Bitmap resultBitmap = null ;
	
	public GPUImageExporter()
	{
		holderThread = null;
		commandQueue = new ConcurrentLinkedQueue<Command>();
		commandQueue.clear();
	}
	
	public enum ExporterCommandType
	{
		Initial,
		UnInitial,
		SetFilter,
		Update,
		GetBitmap
	}
	
	/**
	 * One queued request. Initial uses both filter and bitmap, SetFilter uses only the filter, and
	 * the other kinds pass null for both.
	 */
	private class Command
	{
		public ExporterCommandType type ;
		public CLBaseFilter filter ;
		public Bitmap bitmap ;
		
		public Command(ExporterCommandType type,CLBaseFilter filter,Bitmap bitmap)
		{
			this.type = type ;
			this.filter = filter ;
			this.bitmap = bitmap;
		}
	}
	
	private class HolderThread extends Thread 
	{
		boolean stopped = false;
		GPUImageExporter exporter ;
		/**
		 * Set just before the worker first waits for work. addCommand polls this flag and does not
		 * enqueue until it is true.
		 */
		boolean waiting = false;

		public HolderThread(GPUImageExporter exporter) 
		{
			this.exporter = exporter;
		}
		
		@Override
		public void run() 
		{ 
			Log.d("BC_LOG", "Run start");
			while (!stopped)
			{
				Log.d("BC_LOG", "While loop begin");
				// The worker holds its own monitor while checking the queue and running a command,
				// so callers synchronizing on it are held off until wait() releases it.
				synchronized(this)
				{
					if(commandQueue.size() > 0)
					{
						Log.d("BC_LOG","[HolderThread] The queue is not empty");
					}
					else
					{
						try 
						{
							Log.d("BC_LOG","[HolderThread] wait begin");
							waiting = true ;
							this.wait() ;
							Log.d("BC_LOG","[HolderThread] wait end");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// A wake-up with nothing queued notifies any blocked caller and loops back
						// to wait.
						if(commandQueue.size() == 0)
						{
							Log.d("BC_LOG","[HolderThread] size == 0");
							this.notify() ;
							continue ;
						}
					}
					
					Log.d("BC_LOG","[HolderThread] GetCommandToExporter enter");
					// Peeked rather than removed, so the command stays queued until its handler
					// has finished.
					Command tmpCommand = peekCommand() ;
					Log.d("BC_LOG","[HolderThread] GetCommandToExporter leave :"+tmpCommand.type);
					
					if( tmpCommand.type == ExporterCommandType.Initial)
					{
						Log.d("BC_LOG","[HolderThread] ExporterCommandType.Initial enter");
						// Builds the pixel buffer and renderer on this thread and renders once, so
						// a fetchBitmap right after initialize can read a frame without calling
						// update.
						exporter.initBySameThread(tmpCommand.bitmap, tmpCommand.filter);
						exporter.updateBySameThread();
						pollCommand();
						this.notify() ;
						Log.d("BC_LOG","[HolderThread] ExporterCommandType.Initial leave");
					}
					else if(tmpCommand.type == ExporterCommandType.UnInitial)
					{
						// Releases on this thread and leaves the loop. stopped is still false, so
						// the release after the loop does not run a second time.
						exporter.releaseResources();
						pollCommand();
						this.notify() ;
						break ;
					}
					else if(tmpCommand.type == ExporterCommandType.Update)
					{
						Log.d("BC_LOG","[HolderThread][Update] ExporterCommandType.Update enter");
						exporter.updateBySameThread();
						pollCommand();
						this.notify() ;
						Log.d("BC_LOG","[HolderThread][Update] ExporterCommandType.Update leave");
					}
					else if(tmpCommand.type == ExporterCommandType.SetFilter)
					{
						exporter.changeFilter(tmpCommand.filter);
						pollCommand();	
						this.notify() ;
					}
					else if(tmpCommand.type == ExporterCommandType.GetBitmap)
					{
						exporter.captureBitmap();
						pollCommand();
						this.notify() ;
					}
					else
					{
						Log.d("BC_LOG","[HolderThread] Unhandle type : "+tmpCommand.type);
						this.notify() ;
					}
				}
				Log.d("BC_LOG", "While end");
			}
			
			if(stopped )
			{
				exporter.releaseResources();
			}
		}
		
		
		public boolean isWaiting()
		{
			synchronized(this)
			{
				return this.waiting ;
			}
		}

	}
	
	
	/**
	 * Starts the worker before queueing Initial, because addCommand waits for that thread to
	 * report it is waiting.
	 */
	public void initialize(Bitmap bitmap,CLBaseFilter filter) 
	{
		Log.d("BC_LOG", "[GPUImageExporter] Init enter");
		holderThread = new HolderThread(this);
		Log.d("BC_LOG", "[GPUImageExporter] Init start thread enter");
		holderThread.start() ;
		Log.d("BC_LOG", "[GPUImageExporter] Init start thread leave");
		
		Log.d("BC_LOG", "[GPUImageExporter] The thread is alive.");
		this.addCommand(new Command(ExporterCommandType.Initial,filter,bitmap));
		waitCommandHandleFinish();

		Log.d("BC_LOG", "[GPUImageExporter] Init leave");
	}
	
	public void initBySameThread(Bitmap bitmap,CLBaseFilter filter)
	{
		Log.d("BC_LOG", "[InitBySameThread] enter");
		this.glSurface = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight(), EGL10.EGL_NO_CONTEXT);
		this.renderer = new GPUImageRenderer(filter);
		renderer.setBitmap(bitmap, true);
		this.glSurface.setRenderer(this.renderer);
		Log.d("BC_LOG", "[InitBySameThread] Leave");
	}
	
	public void uninitialize() 
	{
		if(holderThread != null)
		{
			addCommand(new Command(ExporterCommandType.UnInitial,null,null));
			waitCommandHandleFinish();
		}
	}
	
	/**
	 * Clears holderThread. After that, addCommand returns without queueing and
	 * waitCommandHandleFinish returns at once, so later requests are dropped until initialize runs
	 * again.
	 */
	public void releaseResources() 
	{
		if(renderer != null)
		{
			renderer.deleteResultTexture();
			renderer.runQueuedTasks();
			renderer.releaseSurfaceTexture();
			renderer = null ;
		}
		if(glSurface != null)
		{
			glSurface.destroy();
			glSurface = null ;
		}
		holderThread = null ;
	}
	
	public void setFilter(CLBaseFilter gpuFilter)
	{
		addCommand(new Command(ExporterCommandType.SetFilter,gpuFilter,null));
		waitCommandHandleFinish();
	}
	
	/**
	 * Does nothing before Initial has created the renderer. The filter is recorded only here, so
	 * getFilter returns null until a SetFilter command has been handled.
	 */
	public void changeFilter(CLBaseFilter gpuFilter)
	{
		if(this.renderer != null)
		{
			this.renderer.setFilter(gpuFilter);
			this.filter = gpuFilter ;
		}
	}
	
	public CLBaseFilter getFilter()
	{
		return this.filter;
	}
	
	/**
	 * Must run on the worker after initBySameThread, since glSurface is null before that.
	 */
	public void updateBySameThread()
	{
		Log.d("BC_LOG", "[GPUImageExporter][UpdateBySameThread] enter");
		this.glSurface.render();
		Log.d("BC_LOG", "[GPUImageExporter][UpdateBySameThread] leave");
	}

	public void update() 
	{
		Log.d("BC_LOG", "[GPUImageExporter][Update] enter");
		addCommand(new Command(ExporterCommandType.Update,null,null));
		waitCommandHandleFinish();
		Log.d("BC_LOG", "[GPUImageExporter][Update] leave");
	}
	
	public Bitmap fetchBitmap()
	{
		addCommand(new Command(ExporterCommandType.GetBitmap,null,null));
		waitCommandHandleFinish();
		return this.resultBitmap ;
	}
	
	public void captureBitmap()
	{
		resultBitmap = this.glSurface.getBitmap();
	}
	
	/**
	 * Unlike the queued setters, this calls the renderer directly on the caller's thread, and it
	 * is ignored before Initial.
	 */
	public void setRenderListener(GPUImageRenderer.DrawListener listener)
	{
		if(this.renderer != null)
		{
			this.renderer.setDrawListener(listener);
		}
	}
	
	// Wakes the holder thread and blocks until it has handled the queued command.
	public void waitCommandHandleFinish()
	{
		Log.d("BC_LOG", "[WaitCommandHandleFinish] enter");
		if(this.holderThread != null)
		{
			synchronized(this.holderThread)
			{
				try {
					Log.d("BC_LOG", "[WaitCommandHandleFinish] notify begin");
					this.holderThread.notify();
					Log.d("BC_LOG", "[WaitCommandHandleFinish] notify end");
					Log.d("BC_LOG", "[WaitCommandHandleFinish] wait begin ");
					// wait() releases the lock so the worker can run the command, and the worker's
					// notify after polling wakes this caller.
					this.holderThread.wait() ;
					Log.d("BC_LOG", "[WaitCommandHandleFinish] wait end ");
					
				} catch (InterruptedException e) {
					Log.e("BC_LOG", "[WaitCommandHandleFinish] exception :"+e.toString());
					e.printStackTrace();
				}
			}
			Log.d("BC_LOG", "[WaitCommandHandleFinish] leave");
		}
	}
	
	/**
	 * Sleeps 50 ms before every check, so each request takes at least 50 ms even when the worker
	 * is already idle.
	 */
	public void addCommand(Command command)
	{
		while (true) { 
			try {
				Log.d("BC_LOG", "[GPUImageExporter] The thread is not alive, wait 50ms begin");
				Thread.sleep(50);
				Log.d("BC_LOG", "[GPUImageExporter] The thread is not alive, wait 50ms end");
			} catch (Exception e) {
				e.printStackTrace(); 
			}

			// A null holderThread means the worker was never started or has released its
			// resources, so the command is dropped.
			if(this.holderThread == null)
				return;
			
			if(this.holderThread != null && this.holderThread.isWaiting())
				break;
		}
		
		if(this.holderThread != null)
		{
			// Queued under the worker's monitor so the add cannot interleave with the worker's
			// check-and-handle block.
			synchronized(this.holderThread)
			{
				Log.d("BC_LOG","[AddCommandToExporter] enter" +" :"+command.type);
				commandQueue.add(command) ;
				Log.d("BC_LOG","[AddCommandToExporter] leave"+" :"+command.type);
			}
		}
	}
	
	public Command peekCommand()
	{
		return this.commandQueue.peek();
	}
	
	public void pollCommand()
	{
		this.commandQueue.poll();
	}
}

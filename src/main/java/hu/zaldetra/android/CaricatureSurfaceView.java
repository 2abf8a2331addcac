/*
 * Full-screen editing surface: it scales the current bitmap to fit the view, centres it, fills the
 * side bars with tiled backgrounds, draws four corner markers and overlays toggle buttons and
 * select dialogs painted straight onto the canvas. The SurfaceHolder callbacks drive it:
 * surfaceCreated builds the widgets once with CreateUI, lays out the bitmap through setBitmap and
 * starts a 50 ms timer, and surfaceDestroyed cancels that timer. The brush, strength and radius
 * dialogs write settings into the activity's m_liquifyC, while the options dialog restarts, saves,
 * picks, shares, captures or hands the picture to other apps. onTouch routes touches to the
 * widgets in a fixed priority and redraws. Draw holds mLock and needs CreateUI and setBitmap to
 * have run first.
 */
package hu.zaldetra.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jumbledsheep.funnyphoto.R;

import java.util.Timer;

public class CaricatureSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Filtering and dithering smooth the picture when Draw scales it from bitmapSrc into
	 * bitmapDest; the same paint draws the corner markers.
	 */
	public Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Bottom-left toggle that shows the brush, strength and radius dialogs; CreateUI positions
	 * those dialogs from its position and size.
	 */
	SurfaceButton  m_brushButton    = null;
	SelectDialog   m_brushSelectDialog = null;
	SelectDialog   m_strengthDialog = null;	
	SelectDialog   m_radiusDialog    = null;
	/**
	 * Bottom-right toggle that shows the options dialog.
	 */
	SurfaceButton  m_optionsButton    = null;
	SelectDialog   m_optionsDialog = null;	
	/**
	 * Draw holds this lock, so only one caller at a time locks and posts the surface canvas; it is
	 * public, so code outside this class can synchronize on it too.
	 */
	public final Object mLock = new Object();
	
	/**
	 * Two separate drawables are needed because each keeps its own bounds: setBitmap gives one the
	 * bar before the picture and the other the bar after it.
	 */
	BitmapDrawable tileBackground1 = null;
	BitmapDrawable tileBackground2 = null;	

	/**
	 * Where the picture lands on the view, aspect-preserving and centred; setBitmap computes it
	 * and Draw reads it for the picture and the corner markers.
	 */
	Rect			bitmapDest;
	/**
	 * Covers the whole bitmap, so the entire picture is scaled into bitmapDest.
	 */
	Rect			bitmapSrc;
	/**
	 * CreateUI sets this to the width of one restore button, which is also the brush dialog's
	 * starting offset to the left of x = 0; m_dialogHeight becomes the height of one radius
	 * button.
	 */
	int	 			m_dialogWidth  = 0;
	int	 			m_dialogHeight = 0;
	
	/**
	 * Owner activity; it supplies the display, strings, the m_liquifyC effect settings, SaveFile,
	 * getTempFile and TrackEvent.
	 */
	CaricatureCreatorActivity m_activity;
	SurfaceHolder	m_surfaceHolder;
	// the update timer of the current surface, from surfaceCreated to surfaceDestroyed
	Timer			m_timer;
	/**
	 * Picture being edited; replaced through setBitmap and passed to SaveFile by the save, share
	 * and hand-off buttons.
	 */
	Bitmap			m_bitmap;
	/**
	 * Draw places index 0 at the picture's top-left, 1 at top-right, 2 at bottom-left and 3 at
	 * bottom-right.
	 */
	Bitmap[]		stack;
	
	public CaricatureSurfaceView(CaricatureCreatorActivity activity)
	{
		super(activity);
		m_activity = activity;
		m_surfaceHolder = getHolder();
		// Registering this view as the holder's callback is what makes surfaceCreated,
		// surfaceChanged and surfaceDestroyed run; widgets are not built here because the view has
		// no size yet.
		m_surfaceHolder.addCallback(this);
		this.m_bitmap = null;
               
		this.tileBackground1 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.abc_ab_share_pack_mtrl_alpha));
		this.tileBackground1.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);	
		
		this.tileBackground2 = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.abc_ab_share_pack_mtrl_alpha));
		this.tileBackground2.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);	

		this.stack = new Bitmap[4];
		this.stack[0] = BitmapFactory.decodeResource(getResources(), R.drawable.stack_blue);
		this.stack[1] = BitmapFactory.decodeResource(getResources(), R.drawable.stack_red);
		this.stack[2] = BitmapFactory.decodeResource(getResources(), R.drawable.stack_yellow);		
		this.stack[3] = BitmapFactory.decodeResource(getResources(), R.drawable.stack_green);
	}
	
	
	/**
	 * Only repaints; the layout stays as the last setBitmap call computed it, and surfaceCreated
	 * makes that call.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Draw();
	}



	// on displays 320 pixels wide or more the larger icon variants are used
	public Bitmap GetIcon(int id)
	{
		Bitmap bitmap;
		// The icon set depends on the default display's width in pixels, not on this view's width.
		Display display = m_activity.getWindowManager().getDefaultDisplay();
		int dmWidth = display.getWidth();
		// Below 320 px the requested resource is decoded as is; otherwise the switch swaps it for
		// its mapped counterpart. On a 480 px wide display, R.drawable.push yields push_basic,
		// while on a 240 px display it yields push.
		if (dmWidth<320)
			bitmap = BitmapFactory.decodeResource(getResources(), id);
		else
			switch (id)
			{
				// Each call decodes a new Bitmap and nothing is cached, so calling this again for
				// the same id costs another decode.
				case R.drawable.abc_action_bar_item_background_material  : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_btn_borderless_material); break;
				case R.drawable.abc_menu_hardkey_panel_mtrl_mult         : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_popup_background_mtrl_mult); break;
				
				case R.drawable.abc_tab_indicator_material               : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_tab_indicator_mtrl_alpha); break;

				case R.drawable.abc_ic_menu_paste_mtrl_am_alpha          : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_ic_menu_selectall_mtrl_alpha); break;
				case R.drawable.abc_ic_menu_share_mtrl_alpha             : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_ic_search_api_mtrl_alpha); break;
				case R.drawable.abc_ic_voice_search_api_mtrl_alpha       : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_item_background_holo_dark); break;
				case R.drawable.abc_seekbar_thumb_material               : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_seekbar_track_material); break;
				case R.drawable.abc_spinner_textfield_background_material : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_switch_thumb_material); break;
				case R.drawable.abc_textfield_activated_mtrl_alpha       : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_textfield_default_mtrl_alpha); break;
				case R.drawable.abc_textfield_search_activated_mtrl_alpha : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_textfield_search_default_mtrl_alpha); break;

				case R.drawable.push                 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_basic); break;				
				case R.drawable.push_on              : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_on_basic); break;								
				case R.drawable.right_swirling       : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_swirling_basic); break;								
				case R.drawable.right_swirling_on    : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_swirling_on_basic); break;								

				case R.drawable.abc_item_background_holo_light      	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_divider_mtrl_alpha); break;				
				case R.drawable.abc_list_selector_holo_dark      	     : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_selector_holo_light); break;								
				case R.drawable.abc_list_selector_disabled_holo_dark     : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_selector_disabled_holo_light); break;												
				case R.drawable.abc_list_focused_holo                    : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_longpressed_holo); break;																
				case R.drawable.abc_list_pressed_holo_dark               : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_pressed_holo_light); break;																
				case R.drawable.abc_list_selector_background_transition_holo_dark  : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.abc_list_selector_background_transition_holo_light); break;				

				case R.drawable.abc_textfield_search_material          : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placarder_basic); break;				
				case R.drawable.faceoff      : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.faceoff_basic); break;								
				case R.drawable.semmi        : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.semmi_basic); break;								
				case R.drawable.semmi2       : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.semmi2_basic); break;												
				case R.drawable.force1       : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.force1_basic); break;																
		
				case R.drawable.size01		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size01_basic); break;				
				case R.drawable.size01_on	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size01_on_basic); break;				
				case R.drawable.size02		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size02_basic); break;				
				case R.drawable.size02_on	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size02_on_basic); break;				
				case R.drawable.size03		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size03_basic); break;				
				case R.drawable.size03_on	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.size03_on_basic); break;				
				case R.drawable.abc_ratingbar_full_material			     : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grab_on_basic); break;				
				case R.drawable.restore_on	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restore_on_basic); break;				
				case R.drawable.restore		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restore_basic); break;				
				case R.drawable.quit		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.quit_basic); break;				
				case R.drawable.quit_on		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.quit_on_basic); break;				
				case R.drawable.save		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.save_basic); break;				
				
				case R.drawable.share		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_basic); break;				
				case R.drawable.share_on	 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_on_basic); break;				
				case R.drawable.restart		 : bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.restart_basic); break;				
				
				// Ids without a case are decoded unchanged, so an icon with a single variant still
				// works on wide displays.
				default											     : bitmap = BitmapFactory.decodeResource(getResources(), id);
			}
			
		return bitmap;
	}	
	
	/**
	 * Builds every widget once from the view's current size, so it must run after the surface has
	 * dimensions, which is why surfaceCreated calls it. Within each dialog every item is placed
	 * from the previous item's position and size, so insertion order is both layout order and the
	 * index that SetSelected uses.
	 */
	public void CreateUI()
	{
		// brushes
		m_brushButton = new SurfaceButton(GetIcon(R.drawable.abc_ic_menu_paste_mtrl_am_alpha), GetIcon(R.drawable.abc_ic_menu_share_mtrl_alpha));
		// Anchored to the bottom-left corner: with an icon 48 px tall on an 800 px high view, its
		// y is 752.
		m_brushButton.m_pos.Set(this.getLeft(), this.getHeight()-m_brushButton.m_iconOn.getHeight());
		m_brushButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				// Switching the toggle on makes all three brush dialogs visible; switching it off
				// leaves their m_visible flags unchanged here.
				m_brushButton.m_selected = !m_brushButton.m_selected;
				if (m_brushButton.m_selected)
				{
					m_brushSelectDialog.m_visible = true;
					m_strengthDialog.m_visible = true;
					m_radiusDialog.m_visible = true;					
				}
				Draw();
			}
		});

		// options
		m_optionsButton = new SurfaceButton(GetIcon(R.drawable.abc_list_selector_disabled_holo_dark), GetIcon(R.drawable.abc_list_selector_holo_dark));
		// Right-aligned by its own width and placed on the brush button's row, because its y uses
		// the brush button's icon height.
		m_optionsButton.m_pos.Set(this.getRight()-m_optionsButton.m_iconOn.getWidth(), this.getHeight()-m_brushButton.m_iconOn.getHeight());
		m_optionsButton.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_optionsButton.m_selected = !m_optionsButton.m_selected;
				if (m_optionsButton.m_selected)
				{
					m_optionsDialog.m_visible = true;					
				}
				Draw();
			}
		});

		// create brush select dialog
		m_brushSelectDialog = new SelectDialog();
		// Hidden until the brush toggle is switched on.
		m_brushSelectDialog.m_visible = false;

		SurfaceButton button_restore = new SurfaceButton(GetIcon(R.drawable.restore), GetIcon(R.drawable.restore_on));
		button_restore.SetParent(m_brushSelectDialog);
		// The first item sits at (0,0), and each later item's y is the previous item's y plus its
		// height, so the six brushes form one column.
		button_restore.m_pos.Set(0,0);
		button_restore.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Restore", 1);
				// Choosing a brush only records the effect type in m_liquifyC; the warping is done
				// wherever m_selectedEffect is read.
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_UNDO; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_restore);

		SurfaceButton button_left_swirling = new SurfaceButton(GetIcon(R.drawable.abc_seekbar_thumb_material), GetIcon(R.drawable.abc_spinner_textfield_background_material));
		button_left_swirling.SetParent(m_brushSelectDialog);
		button_left_swirling.m_pos.Set(0, button_restore.m_pos.m_posY+button_restore.GetHeight());
		button_left_swirling.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Left swirling", 1);				
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CCW; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_left_swirling);

		SurfaceButton button_right_swirling = new SurfaceButton(GetIcon(R.drawable.right_swirling), GetIcon(R.drawable.right_swirling_on));
		button_right_swirling.SetParent(m_brushSelectDialog);
		button_right_swirling.m_pos.Set(0, button_left_swirling.m_pos.m_posY+button_left_swirling.GetHeight());
		button_right_swirling.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Right swirling", 1);				
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_SWIRL_CW; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_right_swirling);

		SurfaceButton button_pinch = new SurfaceButton(GetIcon(R.drawable.abc_textfield_activated_mtrl_alpha), GetIcon(R.drawable.abc_textfield_search_activated_mtrl_alpha));
		button_pinch.SetParent(m_brushSelectDialog);
		button_pinch.m_pos.Set(0, button_right_swirling.m_pos.m_posY+button_right_swirling.GetHeight());
		button_pinch.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Pinch", 1);								
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MINIFY; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_pinch);

		SurfaceButton button_push = new SurfaceButton(GetIcon(R.drawable.push), GetIcon(R.drawable.push_on));
		button_push.SetParent(m_brushSelectDialog);
		button_push.m_pos.Set(0, button_pinch.m_pos.m_posY+button_pinch.GetHeight());
		button_push.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Push", 1);												
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_MAGNIFY; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_push);

		SurfaceButton button_moves = new SurfaceButton(GetIcon(R.drawable.abc_menu_hardkey_panel_mtrl_mult), GetIcon(R.drawable.abc_ratingbar_full_material));
		button_moves.SetParent(m_brushSelectDialog);
		button_moves.m_pos.Set(0, button_push.m_pos.m_posY+button_push.GetHeight());
		button_moves.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "PixelMove", 1);																
				m_activity.m_liquifyC.m_selectedEffect = CLiquifyC.EffectType.ET_PIXELMOVE; 
			}
		});		
		m_brushSelectDialog.AddMenuItem(button_moves);

		// select move as default brush!
		m_brushSelectDialog.SetSelected(5, true);
		
		// position brush select dialog
		m_dialogWidth = (int) button_restore.GetWidth();
		// The dialog starts one dialog-width left of x = 0, and its bottom edge meets the top of
		// the brush button. With 48 px buttons on an 800 px view, the brush button's y is 752 and
		// the moves button ends at 5 × 48 + 48 = 288, so the dialog's y is 752 − 288 = 464.
		m_brushSelectDialog.m_pos.Set(-m_dialogWidth, m_brushButton.m_pos.m_posY -  button_moves.m_pos.m_posY-button_moves.GetHeight());
	
		// create strength dialog
		m_strengthDialog = new SelectDialog();
		m_strengthDialog.m_visible = false;

		SurfaceButton buttonStrength2 = new SurfaceButton(GetIcon(R.drawable.force1), GetIcon(R.drawable.abc_ic_voice_search_api_mtrl_alpha));
		buttonStrength2.SetParent(m_strengthDialog);
		// The strength row runs left to right as 2.0, 1.5 and 1.0, with each item's x equal to the
		// previous item's x plus its width.
		buttonStrength2.m_pos.Set(0,0);
		buttonStrength2.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				// Each strength button overwrites m_liquifyC.m_strength, so the most recent click
				// wins.
				m_activity.m_liquifyC.m_strength = 2.0f; 
			}
		});
		m_strengthDialog.AddMenuItem(buttonStrength2);
		
		SurfaceButton buttonStrength1_5 = new SurfaceButton(GetIcon(R.drawable.abc_item_background_holo_light), GetIcon(R.drawable.abc_list_focused_holo));
		buttonStrength1_5.SetParent(m_strengthDialog);
		buttonStrength1_5.m_pos.Set(buttonStrength2.GetWidth(), 0);
		buttonStrength1_5.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.m_liquifyC.m_strength = 1.5f; 
			}
		});
		m_strengthDialog.AddMenuItem(buttonStrength1_5);
		
		SurfaceButton buttonStrength1 = new SurfaceButton(GetIcon(R.drawable.abc_list_pressed_holo_dark), GetIcon(R.drawable.abc_list_selector_background_transition_holo_dark));
		buttonStrength1.SetParent(m_strengthDialog);
		buttonStrength1.m_pos.Set(buttonStrength1_5.m_pos.m_posX+buttonStrength1_5.GetWidth(), 0);
		buttonStrength1.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.m_liquifyC.m_strength = 1.0f; 
			}
		});
		m_strengthDialog.AddMenuItem(buttonStrength1);
		
		// Index 1 is the middle item, the 1.5 button, marked as the initial selection.
		m_strengthDialog.SetSelected(1, true);		

		// position strength dialog
		m_strengthDialog.m_pos.Set(m_brushButton.GetWidth(), getHeight()-buttonStrength1.GetHeight());
		
		// create radius menu
		m_radiusDialog = new SelectDialog();
		m_radiusDialog.m_visible = false;
		
		SurfaceButton buttonR1 = new SurfaceButton(GetIcon(R.drawable.size01), GetIcon(R.drawable.size01_on));
		buttonR1.SetParent(m_radiusDialog);
		// The radius row also runs left to right, from 60 down to 20, and sits directly above the
		// strength row.
		buttonR1.m_pos.Set(0,0);
		buttonR1.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.m_liquifyC.m_radius = 60; 
			}
		});		
		m_radiusDialog.AddMenuItem(buttonR1);
		
		SurfaceButton buttonR2 = new SurfaceButton(GetIcon(R.drawable.size02), GetIcon(R.drawable.size02_on));
		buttonR2.SetParent(m_radiusDialog);
		buttonR2.m_pos.Set(buttonR1.GetWidth(), 0);
		buttonR2.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.m_liquifyC.m_radius=40; 
			}
		});		
		m_radiusDialog.AddMenuItem(buttonR2);
		
		SurfaceButton buttonR3 = new SurfaceButton(GetIcon(R.drawable.size03), GetIcon(R.drawable.size03_on));
		buttonR3.SetParent(m_radiusDialog);
		buttonR3.m_pos.Set(buttonR2.m_pos.m_posX+buttonR2.GetWidth(), 0);
		buttonR3.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.m_liquifyC.m_radius=20; 
			}
		});		
		m_radiusDialog.AddMenuItem(buttonR3);
		
		// Index 1 marks buttonR2, the radius of 40, as the initial selection.
		m_radiusDialog.SetSelected(1, true);		

		// position radius dialog
		m_radiusDialog.m_pos.Set(m_strengthDialog.m_pos.m_posX, m_strengthDialog.m_pos.m_posY-buttonR3.GetHeight());		

		// Kept in a field alongside m_dialogWidth and equal to the height of one radius row.
		m_dialogHeight = (int) buttonR1.GetHeight();
		
		// create options dialog
		m_optionsDialog = new SelectDialog();
		m_optionsDialog.m_visible = false;
		
		// Options buttons pass the same bitmap for both states, so they show no separate selected
		// look.
		SurfaceButton buttonReset = new SurfaceButton(GetIcon(R.drawable.restart), GetIcon(R.drawable.restart));
		buttonReset.SetParent(m_optionsDialog);
		buttonReset.m_pos.Set(0, 0);
		buttonReset.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Restart", 1);
				
				// Restart happens only after the user confirms with Yes; the No handler is empty,
				// so that button just closes the dialog.
				AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
		        alertDialog.setTitle(R.string.ResetDialogTitle);
		        alertDialog.setMessage(m_activity.getString(R.string.ResetDialogMessage));
		        alertDialog.setButton(m_activity.getString(R.string.Yes), new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	// Runs from the dialog's click; Draw then repaints whatever Restart left
		            	// in the picture.
		            	m_activity.m_liquifyC.Restart();
		            	Draw();
		            }
		        });
		        alertDialog.setButton2(m_activity.getString(R.string.No), new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            }
		        });
		        alertDialog.show();
			}
		});		
		m_optionsDialog.AddMenuItem(buttonReset);
		
		SurfaceButton buttonSave = new SurfaceButton(GetIcon(R.drawable.save), GetIcon(R.drawable.save));
		buttonSave.SetParent(m_optionsDialog);
		buttonSave.m_pos.Set(0,buttonReset.m_pos.m_posY + buttonReset.GetHeight());
		buttonSave.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Save", 1);								
				// Saves m_bitmap with both flags false; the share and hand-off buttons call the
				// same method with other flag values.
				m_activity.SaveFile(m_bitmap, false, false); 
			}
		});		
		m_optionsDialog.AddMenuItem(buttonSave);

		SurfaceButton buttonLoad = new SurfaceButton(GetIcon(R.drawable.abc_tab_indicator_material), GetIcon(R.drawable.abc_tab_indicator_material));
		buttonLoad.SetParent(m_optionsDialog);
		buttonLoad.m_pos.Set(0,buttonSave.m_pos.m_posY + buttonSave.GetHeight());
		buttonLoad.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				// Opens the gallery picker; 1340 is the request code the activity receives back
				// with the picked image.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				m_activity.startActivityForResult(i, 1340);      
			}
		});		
		m_optionsDialog.AddMenuItem(buttonLoad);

		SurfaceButton buttonShare = new SurfaceButton(GetIcon(R.drawable.share), GetIcon(R.drawable.share));
		buttonShare.SetParent(m_optionsDialog);
		buttonShare.m_pos.Set(0,buttonLoad.m_pos.m_posY + buttonLoad.GetHeight());
		buttonShare.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				m_activity.TrackEvent("Click", "Button", "Share", 1);												
				// SaveFile returns the saved file's Uri, or null, in which case nothing is shared.
				Uri fileNameURI = m_activity.SaveFile(m_bitmap, true, false); 
		        if (fileNameURI != null)
		        {
		        	// Sharing intent
		        	Intent sendIntent = new Intent(Intent.ACTION_SEND);

		        	// The chooser lists apps that accept a JPEG attachment, with the subject and
		        	// body strings filled in.
		        	sendIntent.setType("image/jpeg");
		        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, m_activity.getString(R.string.EmailSubject));
		        	sendIntent.putExtra(Intent.EXTRA_STREAM, fileNameURI);
		        	sendIntent.putExtra(Intent.EXTRA_TEXT, m_activity.getString(R.string.EmailBody));
		            m_activity.startActivity(Intent.createChooser(sendIntent, "Email:"));
		        }				
			}
		});		
		m_optionsDialog.AddMenuItem(buttonShare);

		SurfaceButton buttonCamera = new SurfaceButton(GetIcon(R.drawable.abc_action_bar_item_background_material), GetIcon(R.drawable.abc_action_bar_item_background_material));
		buttonCamera.SetParent(m_optionsDialog);
		buttonCamera.m_pos.Set(0,buttonShare.m_pos.m_posY + buttonShare.GetHeight());
		buttonCamera.SetOnTouchListener(new ISurfaceWidgetOnTouchListener()
		{
			@Override
			public void OnClick()
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (intent != null)
				{
					// The camera writes its photo to the activity's temp file given as
					// EXTRA_OUTPUT; request code 1337 tags the result for the activity.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_activity.getTempFile(m_activity)));
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					m_activity.startActivityForResult(intent, 1337);					
				}
			}
		});		
		m_optionsDialog.AddMenuItem(buttonCamera);

		SurfaceButton buttonFaceOff = new SurfaceButton(GetIcon(R.drawable.faceoff), GetIcon(R.drawable.faceoff));
		buttonFaceOff.SetParent(m_optionsDialog);
		buttonFaceOff.m_pos.Set(0,buttonCamera.m_pos.m_posY + buttonCamera.GetHeight());
		// Face Off and Placarder use named listener classes that hold this view, so they can fall
		// back to FaceOff and Placarder when the other app can't be launched.
		buttonFaceOff.SetOnTouchListener(new FaceOffClickListener(this));
		m_optionsDialog.AddMenuItem(buttonFaceOff);

		SurfaceButton buttonPlacarder = new SurfaceButton(GetIcon(R.drawable.abc_textfield_search_material), GetIcon(R.drawable.abc_textfield_search_material));
		buttonPlacarder.SetParent(m_optionsDialog);
		buttonPlacarder.m_pos.Set(0,buttonFaceOff.m_pos.m_posY + buttonFaceOff.GetHeight());
		buttonPlacarder.SetOnTouchListener(new PlacarderClickListener(this));
		m_optionsDialog.AddMenuItem(buttonPlacarder);
		
		// position options dialog
		m_optionsDialog.m_pos.Set(this.getRight(), m_optionsButton.m_pos.m_posY-buttonPlacarder.m_pos.m_posY-buttonPlacarder.GetHeight());		
	}
	

	/**
	 * Fallback popup for the Face Off button: it shows the FaceOffPopup text, and its single OK
	 * button opens the other app's store page through a market: URI.
	 */
	public void FaceOff()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(m_activity.getString(R.string.FaceOffPopup));
        alertDialog.setButton(m_activity.getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("market://details?id=hu.zaldetra.facechanger"));
        		m_activity.startActivity(intent);
            }
        });
        alertDialog.show();		
	}
	
	/**
	 * Same pattern as FaceOff for the Placarder app: the popup's OK button opens that app's
	 * market: listing.
	 */
	public void Placarder()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
        alertDialog.setTitle("");
        alertDialog.setMessage(m_activity.getString(R.string.PlacarderPopup));
        alertDialog.setButton(m_activity.getString(R.string.OK), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse("market://details?id=hu.zaldetra.placarder"));
        		m_activity.startActivity(intent);
            }
        });
        alertDialog.show();		
	}


	/**
	 * Android calls this before the first surfaceChanged, so the widgets and the layout exist
	 * before the first Draw.
	 */
	public void surfaceCreated(SurfaceHolder holder) 
	{		
		// m_optionsButton is assigned inside CreateUI, so it acts as a built flag: when the
		// surface is recreated after surfaceDestroyed, the existing widgets and their selection
		// state are kept.
		if (this.m_optionsButton==null)
		{
			CreateUI();
		}			
		
		// Recomputes bitmapDest and the tile bounds for the current surface size, then draws;
		// m_bitmap must already hold a picture by this time.
		this.setBitmap(this.m_bitmap);
		
		// Now that the size is known, set up the update timer
		m_timer = new Timer(); // At this line a new Thread will be created
        // The first run comes after 50 ms and then every 50 ms, about 20 ticks a second, on the
        // Timer's own thread rather than the UI thread.
        m_timer.schedule(new UpdateTimeTask(this), 50, 50); // delay and period
	}


	// surfaceCreated starts a new timer when the surface comes back
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// A cancelled java.util.Timer can't be scheduled again, which is why the next
		// surfaceCreated builds a fresh one.
		m_timer.cancel();
	}

	/**
	 * Fits the bitmap into the view without changing its aspect ratio and centres it, so the
	 * picture fills the view along one axis.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		this.m_bitmap = bitmap;
		
		int bmHeight = m_bitmap.getHeight();
		int bmWidth = m_bitmap.getWidth();
		float aspect = (float)bmWidth/(float)bmHeight;
		
		int destWidth = getWidth();
		int destHeight = getHeight();

		float viewRatio = (float)getWidth()/(float)getHeight();
		
		// If the picture is relatively narrower than the view, height fills and width shrinks;
		// otherwise width fills. An 800×600 bitmap (aspect 1.33) on a 480×800 view (ratio 0.6)
		// takes the else branch: destHeight = 480 / 1.33 = 360.
		if (aspect < viewRatio) {
			destWidth = (int) (destHeight * aspect);
		}
		else {
			destHeight = (int) (destWidth / aspect);
		}

		bitmapSrc = new Rect(0, 0, bmWidth, bmHeight);

		// Centring offsets: continuing the example, dX = 0 and dY = (800 − 360) / 2 = 220, giving
		// bitmapDest (0, 220, 480, 580).
		float destX = (getWidth() - destWidth) / 2.0f;
		float destY = (getHeight() - destHeight) / 2.0f;
		int dX = (int) (destX);
		int dY = (int) (destY);
		bitmapDest = new Rect(dX, dY, destWidth+dX, destHeight+dY);
		
		// tiled backgrounds fill the bars beside the centred picture
        if(dX == 0)
        {
        	// A dX of 0 means the bars lie above and below: in the example the tiles get (0, 0,
        	// 480, 220) and (0, 580, 480, 800). If the aspect ratios match exactly, dY is also 0
        	// and both bars are empty.
        	this.tileBackground1.setBounds(0, 0, this.getWidth(), dY);
        	this.tileBackground2.setBounds(0, dY+destHeight, this.getWidth(), this.getHeight());        	
        }
        else
        {
        	// Otherwise the picture fills the height, and the bars lie to its left and right.
        	this.tileBackground1.setBounds(0, 0, dX, this.getHeight());
        	this.tileBackground2.setBounds(dX+destWidth, 0, this.getWidth(), this.getHeight());        	
        }
        Draw();        
	}

	/**
	 * Paints back to front: background tiles, the picture, the corner markers, the two toggles,
	 * then the four dialogs on top. It dereferences the widgets and bitmapDest, so CreateUI and
	 * setBitmap must have run first.
	 */
	public void Draw()
   	{
		synchronized (mLock) 
		{		
			// A surface that is not valid can't be locked, so drawing is skipped before creation
			// and after destruction.
			if (this.m_surfaceHolder.getSurface().isValid()==false)
					return;
			
			// lockCanvas can still return null; then nothing is drawn and nothing is posted.
			Canvas cs = this.m_surfaceHolder.lockCanvas();	
			if (cs != null)
			{
				if (this.tileBackground1 != null)
					this.tileBackground1.draw(cs);
				if (this.tileBackground2 != null)			
					this.tileBackground2.draw(cs);
				
				if (this.m_bitmap != null)
					cs.drawBitmap(this.m_bitmap, bitmapSrc, bitmapDest, m_paint);        
				
				// Each marker sits 5 px inside its corner of bitmapDest; the right and bottom ones
				// subtract their own width or height to do so.
				cs.drawBitmap(this.stack[0], bitmapDest.left+5, bitmapDest.top+5, m_paint); 
				cs.drawBitmap(this.stack[1], bitmapDest.right-this.stack[1].getWidth()-5, bitmapDest.top+5, m_paint); 
				cs.drawBitmap(this.stack[2], bitmapDest.left+5, bitmapDest.bottom-this.stack[2].getHeight()-5, m_paint); 
				cs.drawBitmap(this.stack[3], bitmapDest.right-this.stack[3].getWidth()-5, bitmapDest.bottom-this.stack[3].getHeight()-5, m_paint); 
				
				this.m_brushButton.Draw(cs);
				this.m_optionsButton.Draw(cs);

				this.m_brushSelectDialog.Draw(cs);
				this.m_strengthDialog.Draw(cs);

				this.m_radiusDialog.Draw(cs);
				this.m_optionsDialog.Draw(cs);
			
				// Posting shows the frame and releases the canvas that lockCanvas locked; it
				// happens once for each successful lock.
				this.m_surfaceHolder.unlockCanvasAndPost(cs);
			}	
		}
   	}

	/**
	 * Offers the touch to the widgets in a fixed priority and stops at the first one that claims
	 * it; returns false when none does.
	 */
	public boolean onTouch(float x, float y, MotionEvent event)
	{
		// The click handlers that CreateUI gives the two toggles already call Draw, so these
		// branches return without redrawing.
		if (this.m_brushButton.OnTouch(x, y, event)) 
			return true;

		if (this.m_optionsButton.OnTouch(x, y, event)) 
			return true;
		
		// Dialog hits redraw here because the brush, strength and radius item handlers only change
		// settings and don't call Draw themselves.
		if (this.m_brushSelectDialog.OnTouch(x, y, event)) 
		{
			Draw();
			return true;
		}

		if (this.m_strengthDialog.OnTouch(x, y, event)) 
		{
			Draw();
			return true;
		}	
	
		if (this.m_radiusDialog.OnTouch(x, y, event)) 
		{
			Draw();
			return true;
		}	

		if (this.m_optionsDialog.OnTouch(x, y, event)) 
		{
			Draw();
			return true;
		}			
	
		return false;
	}
}

/*
 * Builds and manages the ticket-creation form inside the create_form_container view of a
 * TicketCreate screen. notifyFieldsChanged turns each FormField into a component chosen by its
 * display type and inserts switch, separator and attachment rows around them. All rows go into an
 * insertion-ordered map keyed by field name. Their data loads on a background task, and the
 * expanded state of optional groups is then re-applied. Expanded groups, added attachments and the
 * original HTML preview live in a shared FormControllerFlags object, so they survive rebuilds.
 * Dialog callbacks and errors are routed to components by their map key.
 */
package com.inet.helpdesk.android.ticketcreate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentHelper;
import com.inet.helpdesk.android.attachment.AttachmentOpener;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.data.DueDateTime;
import com.inet.helpdesk.android.data.Effort;
import com.inet.helpdesk.android.dialogs.HDDatePickerDialog;
import com.inet.helpdesk.android.dialogs.HDEffortPickerDialog;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormAttachments;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormComponent;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormDateTimeSelect;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormDurationSelect;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormEditableSelect;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormMultiSelect;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormOptionalSwitch;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormSelect;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormSeparator;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormTextArea;
import com.inet.helpdesk.android.ticketcreate.formcomponents.FormTextField;
import com.inet.helpdesk.android.ticketcreate.formcomponents.MultiSelectListDialogFragment;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeSet;

public class FormController implements HDEffortPickerDialog.EffortActivity, HDDatePickerDialog.DueDateTimeActivity, MultiSelectListDialogFragment.MultiSelectActivity, AttachmentHelper, FormComponent.ValueChangeListener {

	/**
	 * Added to a field's 0-based position to form its view ID, so the first field gets 10000000,
	 * the second 10000001, and so on.
	 */
	private static final int FIELD_ID_OFFSET = 10000000;

	private TicketCreate reference;
	private ViewGroup formContainer;
	/**
	 * Rows in display order. Field components are keyed by field name; switch, separator and
	 * attachment rows use their class name plus the field's 1-based position. Insertion order is
	 * the order the rows are added to the container.
	 */
	private LinkedHashMap<String, FormComponent> components = new LinkedHashMap<String, FormComponent>();
	private FieldInformation fieldInformation;
	/** List of form fields. */
	private ArrayList<FormField> formFields;
	private AttachmentManager attachmentManager;
	private AttachmentOpener attachmentOpener;
	private FormControllerFlags flags;
	private ImageManager imageManager;

	public FormController( TicketCreate reference, ArrayList<FormField> formFields, FieldInformation fieldInformation, FormControllerFlags flags, ImageManager imageManager ) {
		this.formFields = formFields;
		this.reference = reference;
		this.fieldInformation = fieldInformation;
		this.flags = flags;
		this.imageManager = imageManager;
		this.attachmentManager = new AttachmentManager( reference );
		this.attachmentOpener = new AttachmentOpener( reference, this.attachmentManager );
	}

	/**
	 * Must run after the screen's content view is set, because it looks up the container. It
	 * builds the form right away only if fields are already known.
	 */
	protected void onCreate() {
		formContainer = (ViewGroup) this.reference.findViewById( R.id.create_form_container );

		if( this.formFields.size() > 0 ) {
			notifyFieldsChanged();
		}
	}

	public void setFormFields( ArrayList<FormField> formFields ) {
		// on the first set of fields, keep the HTML preview value in the flags
		// and clear it in the field itself
		if( (this.formFields == null || this.formFields.size() == 0) && formFields != null ) {
			for( FormField formField : formFields ) {
				// Only a preview field with option 64 is affected. Its value moves into the flags
				// only while the controller has no fields yet, so later lists don't overwrite the
				// saved original.
				if( Field.TICKETDATA_PREVIEW.name().equals( formField.getField() ) && formField.hasOption( 64 ) ) {
					String htmlValue = formField.getValue();
					if( htmlValue != null && htmlValue.length() > 0 ) {
						this.flags.setOriginalHtmlPreview( htmlValue );
						formField.setValue( "" );
					}
				}
			}
		}

		// Only stores the list; the form is rebuilt when notifyFieldsChanged is called.
		this.formFields = formFields;
	}

	public void notifyFieldsChanged() {
		// An empty list leaves the current form and its rows untouched.
		if( this.formFields.size() == 0 ) {
			return;
		}

		/*
		 * Do a cleanup before building new form It needs to be re-done because:
		 * 1. The view is (may be) not destroyed or remade 2. The optional
		 * fields had state which sticked between updates.
		 */
		if( components.size() > 0 ) {
			Iterator<FormComponent> it = components.values().iterator();
			while( it.hasNext() ) {
				FormComponent nextComp = it.next();
				nextComp.unregisterListener( this );
			}
		}
		components.clear();

		// create form
		View firstField = null;
		int count = 0;
		// True inside a run of optional fields, that is, after a switch was inserted and before a
		// required field closes the run.
		boolean optionalOddNumber = false;
		boolean attachmentAdded = false;
		for( FormField formField : this.formFields ) {
			// Example: the third field gets fieldID 10000002, and count becomes 3, which is used
			// in the keys of any rows inserted before it.
			int fieldID = count + FIELD_ID_OFFSET;
			count++;

			// Options 1, 3 and 9 make a field required, the same test updateOptionalVisibility
			// uses; every other field is optional.
			boolean fieldIsOptional = !( formField.hasOption( 1 ) || formField.hasOption( 3 ) || formField.hasOption( 9 ) );

			// A switch is placed before the first of a run of optional fields,
			// a separator on the first required field after them
			if( fieldIsOptional ) {
				if( !optionalOddNumber ) {
					// Including the position makes the key distinct for each run of optional
					// fields, so each run has its own switch.
					String componentKey = FormOptionalSwitch.class.getCanonicalName() + count;
					FormOptionalSwitch optComp = new FormOptionalSwitch( reference, this, componentKey, View.NO_ID, null );
					components.put( componentKey, optComp );
					optionalOddNumber = true;
				}

			} else {
				if( optionalOddNumber ) {
					String componentKey = FormSeparator.class.getCanonicalName() + count;
					FormSeparator sepComp = new FormSeparator( reference, null, View.NO_ID, null );
					components.put( componentKey, sepComp );
					optionalOddNumber = false;
				}
			}

			if( Field.TICKETDATA_SUBJECT.name().equals( formField.getField() ) || Field.TICKETDATA_PREVIEW.name().equals( formField.getField() ) ) {
				// Attachment section before the subject or preview field
				if( !attachmentAdded ) {
					String componentKey = FormAttachments.class.getCanonicalName() + count;
					FormAttachments attachmentsComp = new FormAttachments( reference, flags );
					components.put( componentKey, attachmentsComp );
					attachmentAdded = true;
				}
			}

			// Normal Field
			FormComponent comp = null;
			// Display types 4 and 6, and any other unlisted type, fall back to a plain text field.
			switch( formField.getDisplayType() ) {
				case 0:
					comp = new FormTextField( reference, formField, fieldID, fieldInformation );
					break;
				case 1:
					comp = new FormTextArea( reference, formField, fieldID, fieldInformation, flags, imageManager );
					break;
				case 2:
					comp = new FormSelect( reference, formField, fieldID, fieldInformation );
					break;
				case 3:
					comp = new FormDurationSelect( reference, formField, fieldID, fieldInformation );
					break;
				case 5:
					comp = new FormDateTimeSelect( reference, formField, fieldID, fieldInformation );
					break;
				case 7:
					comp = new FormEditableSelect( reference, formField, fieldID, fieldInformation );
					break;
				case 8:
					comp = new FormMultiSelect( reference, formField, fieldID, fieldInformation );
					break;
				default: {
					comp = new FormTextField( reference, formField, fieldID, fieldInformation );
				}
			}

			if( firstField == null ) {
				// The form_field view of the first row that has one is passed to the background
				// task, which hands it through unchanged.
				firstField = comp.getRow().findViewById( R.id.form_field );
			}
			// If a field name appears twice, the later component takes the earlier one's place in
			// the map, and the earlier one gets no row.
			components.put( formField.getField(), comp );
			// Only fields with option 16 report value changes, and each change reaches the screen
			// through valueChanged.
			if( formField.hasOption( 16 ) ) {
				comp.registerListener( this );
			}
		}

		// execute content loading tasks in separate thread
		final ArrayList<FormComponent> builtComponents = new ArrayList<FormComponent>( components.values() );
		AsyncTask<View, Void, View> calculator = new AsyncTask<View, Void, View>() {
			@Override
			protected View doInBackground( View... views ) {
				for( FormComponent formComponent : builtComponents ) {
					// prepareData runs off the UI thread for every row, then startData runs on the
					// UI thread once all have finished.
					formComponent.prepareData();
				}
				return views[0];
			}

			@Override
			protected void onPostExecute( View result ) {
				super.onPostExecute( result );

				for( FormComponent formComponent : builtComponents ) {
					formComponent.startData();
				}
			}
		};

		// Rows are attached before the task starts, so they are on screen while their data loads.
		formContainer.removeAllViews();
		for( FormComponent formComponent : components.values() ) {
			formContainer.addView( formComponent.getRow() );
		}
		calculator.execute( firstField );

		// Applies the saved expanded state at once, so rows of closed groups are hidden before
		// startData runs.
		updateOptionalVisibility();
	}

	/**
	 * Toggle visibility of optional fields with given ID
	 * 
	 * @param id
	 *            ID of field to change state
	 * @return New state of switch
	 */
	public boolean toggleOptionalFields( String id ) {
		boolean open;
		HashSet<String> set = flags.getOptionalSwitchesActive();
		// The open state lives in the flags, so it carries over to any rebuild that produces a
		// switch with the same ID.
		if( set.contains( id ) ) {
			set.remove( id );
			open = false;
		} else {
			set.add( id );
			open = true;
		}

		updateOptionalVisibility();
		return open;
	}

	/**
	 * Walks the rows in display order. Each switch sets the open state for the rows after it, up
	 * to the next switch. Other rows change only if they are separators or carry an optional form
	 * field; a non-null form field is judged by the required test alone. Required fields, and rows
	 * with no form field such as the attachment section, keep their visibility.
	 */
	private void updateOptionalVisibility() {
		boolean open = false;
		for( FormComponent comp : components.values() ) {
			if( comp instanceof FormOptionalSwitch ) {
				FormOptionalSwitch optSwitch = (FormOptionalSwitch) comp;
				String id = optSwitch.getUniqueID();
				open = flags.getOptionalSwitchesActive().contains( id );
				optSwitch.setOpen( open );
			} else {
				boolean changeVisibility = false;
				FormField formField = comp.getFormField();
				changeVisibility = ( comp instanceof FormSeparator );
				if( formField != null ) {
					changeVisibility = true;
					// Required fields are never hidden
					if( formField.hasOption( 1 ) || formField.hasOption( 3 ) || formField.hasOption( 9 ) ) {
						changeVisibility = false;
					}
				}

				if( changeVisibility ) {
					comp.getRow().setVisibility( open ? View.VISIBLE : View.GONE );
				}
			}
		}
	}

	public void setFieldInformation( FieldInformation fieldInformation ) {
		this.fieldInformation = fieldInformation;
	}

	// ----------------------------------------------------------
	// - Interface implementations -
	// ----------------------------------------------------------

	@Override
	public void setEffort( Effort effort, String id ) {
		// The id is a map key such as a field name; ids for unknown components, or components of
		// another kind, are ignored. The two callbacks below route the same way.
		FormComponent comp = components.get( id );
		if( comp instanceof HDEffortPickerDialog.EffortActivity ) {
			((HDEffortPickerDialog.EffortActivity) comp).setEffort( effort, id );
		}
	}

	@Override
	public void setDueDateTime( DueDateTime dueDateTime, String id ) {
		FormComponent comp = components.get( id );
		if( comp instanceof HDDatePickerDialog.DueDateTimeActivity ) {
			((HDDatePickerDialog.DueDateTimeActivity) comp).setDueDateTime( dueDateTime, id );
		}
	}

	@Override
	public void setSelectedValues( TreeSet<String> selectedValues, String id ) {
		FormComponent comp = components.get( id );
		if( comp instanceof MultiSelectListDialogFragment.MultiSelectActivity ) {
			((MultiSelectListDialogFragment.MultiSelectActivity) comp).setSelectedValues( selectedValues, id );
		}
	}

	/**
	 * The selector is given the list of attachments already added.
	 */
	public void showAttachmentsSelector( Activity activity ) {
		this.attachmentManager.showAttachmentsSelector( flags.getAddedAttachments() );
	}

	/**
	 * Takes the URI from the result intent, or else the photo URI the manager recorded. Any
	 * failure while reading the attachment counts as invalid: a toast is shown and the URI is
	 * logged. A valid attachment gets a name unique among those already added, is stored in the
	 * flags, and each attachment row is told to refresh.
	 */
	public void newAttachmentAdded( Intent data ) {
		Uri attachmentURI = null;
		if( data != null ) {
			attachmentURI = data.getData();
		}
		ArrayList<SelectedAttachment> attachmentInformation = flags.getAddedAttachments();

		if( attachmentURI == null ) {
			attachmentURI = this.attachmentManager.getCurrentPhotoURI();
		}
		SelectedAttachment as = null;
		try {
			as = attachmentManager.getAttachmentInformation( attachmentURI );
		} catch( Throwable e ) {
			// intentionally left empty
		}
		if( as != null ) {
			attachmentManager.ensureUniqueName( as, attachmentInformation );
			attachmentInformation.add( as );

			for( FormComponent comp : components.values() ) {
				if( comp instanceof FormAttachments ) {
					((FormAttachments) comp).notifyAttachmentAdded();
				}
			}
		} else {
			Context context = this.reference.getApplicationContext();
			Toast.makeText( context, R.string.invalid_attachment, Toast.LENGTH_SHORT ).show();
			HDLog.i( "FAILED ADDING ATTACHMENT URI: " + attachmentURI );
		}
	}

	@Override
	public AttachmentOpener getAttachmentOpener() {
		return this.attachmentOpener;
	}

	@Override
	public AttachmentManager getAttachmentManager() {
		return attachmentManager;
	}

	/**
	 * The key must name a component in the map; rows without a form field are ignored. msgId is
	 * formatted with the field's display caption, or its raw name when no field information is
	 * set. Text inputs get an inline error and focus; buttons and spinners get a toast and focus
	 * instead.
	 */
	public void showError( String fieldKey, int msgId ) {
		FormComponent comp = components.get( fieldKey );
		FormField ff = comp.getFormField();
		if( ff != null ) {
			View view = comp.getFieldComponent();
			FieldInformation info = fieldInformation;
			String field = ff.getField();
			String fieldCaption = info != null ? info.getFieldDisplayName( field ) : field;

			String message = reference.getString( msgId, fieldCaption );
			if( view instanceof TextView && !( view instanceof Button ) ) {
				TextView tv = ( (TextView) view );
				tv.setError( message );
				tv.requestFocusFromTouch();
			} else if( ( view instanceof Spinner ) || ( view instanceof Button ) ) {
				Toast.makeText( reference, message, Toast.LENGTH_SHORT ).show();
				view.requestFocusFromTouch();
			}
		}
	}

    /**
     * Called by the components registered for option 16 in notifyFieldsChanged.
     */
    @Override
    public void valueChanged() {
		this.reference.updateFields();
    }
	
    public void handleError( String requestID, MessageType requestType, int message, boolean dialog ) {
    	// Nothing to do
    }
	
    public void handleAnswerMessage( Message message, MessageType requestType ) {
    	// Nothing to do
    }
}

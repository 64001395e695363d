/*
 * Multi-line text input that copies every edit of its EditText into the FormField. The field name
 * picks the layout: the preview field gets a two-column layout. If the flags hold an original HTML
 * preview, a WebView shows it and a button turns it into plain text placed under any typed text,
 * then clears the flag and hides the preview.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.WebViewData;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDWebViewClient;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.ticketcreate.FormControllerFlags;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormTextArea extends FormComponent
{

    public FormTextArea( Context context,
                         final FormField field,
                         int index,
                         FieldInformation validation,
                         final FormControllerFlags flags,
                         ImageManager imageManager )
    {
        // Example: a field named TICKETDATA_PREVIEW uses form_textarea_twocolums, every other
        // field uses form_textarea.
        super( context, field, index, validation, Field.TICKETDATA_PREVIEW.name().equals( field.getField() ) ? R.layout.form_textarea_twocolums : R.layout.form_textarea );

        final EditText editText = (EditText)getFieldComponent();

        String value = field.getValue();
        // A null value becomes an empty string in both the field and the EditText, so the field
        // value is non-null after construction.
        if (value == null)
        {
            value = "";
            field.setValue( value );
        }

        // fill
        editText.setText( value );

        // The preview area is only made visible here, when the flags carry an HTML preview.
        if( flags.getOriginalHtmlPreview() != null )
        {
            getRow().findViewById( R.id.form_preview ).setVisibility( View.VISIBLE );

            // This cast requires the context to be an HDDataActivity whenever a preview exists;
            // the base URL may be null.
            String baseUrl = ( (HDDataActivity)context ).getPreferencesManager().get( PreferencesManager.KEY.BASEURL, null );

            WebViewData webViewData = new WebViewData( context );
            WebView htmlView = (WebView)getRow().findViewById( R.id.form_preview_text );
            HDWebViewClient htmlViewClient = new HDWebViewClient( imageManager, webViewData, baseUrl );

            htmlView.setWebViewClient( htmlViewClient );
            htmlView.setInitialScale( webViewData.getInitialScale( 120.0d ) );
            htmlView.setSaveEnabled( true );

            // The base URL lets relative links and images in the preview resolve against the
            // server.
            htmlView.loadDataWithBaseURL( baseUrl, flags.getOriginalHtmlPreview(), "text/html", null,  null );

            getRow().findViewById( R.id.form_button ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // The preview is read before the flag is cleared, so the conversion happens
                    // only once.
                    String htmlPreview = flags.getOriginalHtmlPreview();
                    flags.setOriginalHtmlPreview( null );
                    getFormField().removeOption( 64 );

                    // transform to plain text
                    htmlPreview = htmlPreview.replaceAll( "(?s)<head.*?</head>|<script.*?</script>|<style.*?</style>|<img.*?>", "" );
                    htmlPreview = Html.fromHtml( htmlPreview ).toString();

                    String text = editText.getText().toString().trim();
                    // Example: typed text "Hello" becomes "Hello", a blank line, then the
                    // converted preview.
                    if( text.length() > 0 )
                    {
                        htmlPreview = text + "\n\n" + htmlPreview;
                    }
                    // setText fires the text watcher, which stores the merged text in the
                    // FormField.
                    editText.setText( htmlPreview );
                    getRow().findViewById( R.id.form_preview ).setVisibility( View.GONE );
                    editText.requestFocus();
                }
            } );
        }

        // reg listener
        editText.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 )
            {

            }

            @Override
            public void afterTextChanged( final Editable editable )
            {
                // The watcher is added after the initial setText, so filling does not notify; each
                // later edit stores the full text, clears image and display, and notifies.
                getFormField().setValue( editable.toString() );
                getFormField().setImage( null );
                getFormField().setDisplay( null );
                notifyListener();
                editText.setError( null );
            }
        } );
    }

}

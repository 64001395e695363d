/*
 * Carries the concrete subclass's own declared fields across activity recreation by reflection.
 * onRetainCustomNonConfigurationInstance hands the old activity to the framework, and onCreate
 * copies field values straight from it when it is available. Otherwise onCreate reads back the
 * "field_"-prefixed entries that onSaveInstanceState wrote. Only getClass().getDeclaredFields() is
 * scanned, so fields declared in intermediate superclasses are neither copied nor saved.
 */
package com.inet.helpdesk.android.general;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.inet.helpdesk.android.logging.HDLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * An {@link FragmentActivity} which automatically restores all non transient
 * fields. On a configuration change the previous instance is retained and its
 * field values are copied into the new instance. Otherwise serializable fields
 * are stored into the {@link Bundle}.
 */
public abstract class AutoRestoreActivity extends FragmentActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained instance takes precedence over the bundle, since it also carries values that are
    // not Serializable.
    Object obj=getLastCustomNonConfigurationInstance();
    if(obj instanceof AutoRestoreActivity)
    {
      Field[] fields=this.getClass().getDeclaredFields();
      if(fields!=null)
      {
        for(Field field : fields)
        {
          // Unlike the save path, static and final fields are not filtered out here. A field that
          // cannot be set is only logged, and the loop goes on.
          if(!Modifier.isTransient(field.getModifiers()) && !field.isSynthetic())
          {
            field.setAccessible(true);
            try
            {
              // If the retained object is of another subclass, field.get throws
              // IllegalArgumentException, which is logged, and the field keeps its fresh value.
              field.set(this, field.get(obj));
            }
            catch(IllegalArgumentException e)
            {
              HDLog.i("Could not set field " + field.getName(), e);
            }
            catch(IllegalAccessException e)
            {
              HDLog.i("Could not set field " + field.getName(), e);
            }
          }
        }
      }
    }
    else if(savedInstanceState!=null)
    {
      Set<String> keys=savedInstanceState.keySet();
      if(keys!=null)
      {
        for(String key : keys)
        {
          if(key.startsWith("field_"))
          {
            // Strips the 6-character prefix, e.g. "field_ticket" gives the field name "ticket".
            String name=key.substring(6);
            try
            {
              // A key naming a field this class does not declare throws NoSuchFieldException,
              // which is logged, and the entry is skipped.
              Field field=getClass().getDeclaredField(name);
              if(field!=null)
              {
                field.setAccessible(true);
                field.set(this, savedInstanceState.getSerializable(key));
              }
            }
            catch(IllegalArgumentException e)
            {
              HDLog.i("Could not set field " + name, e);
            }
            catch(IllegalAccessException e)
            {
              HDLog.i("Could not set field " + name, e);
            }
            catch(NoSuchFieldException e)
            {
              HDLog.i("Could not set field " + name, e);
            }
          }
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    Field[] fields=this.getClass().getDeclaredFields();
    if(fields!=null)
    {
      for(Field field : fields)
      {
        if(!Modifier.isTransient(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
        {
          try
          {
            field.setAccessible(true);
            Object obj=field.get(this);
            // Null and non-Serializable values are not written, so after the process is restarted
            // such fields keep whatever the new instance set them to.
            if(obj instanceof Serializable)
            {
              outState.putSerializable("field_" + field.getName(), (Serializable)obj);
            }
          }
          catch(IllegalArgumentException e)
          {
            HDLog.i("Could not get field " + field.getName(), e);
          }
          catch(IllegalAccessException e)
          {
            HDLog.i("Could not get field " + field.getName(), e);
          }
        }
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Returning the activity itself lets the next instance read its fields directly in onCreate.
    return this;
  }

}

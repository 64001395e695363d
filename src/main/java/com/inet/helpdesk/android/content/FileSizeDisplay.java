package com.inet.helpdesk.android.content;

import com.inet.helpdesk.android.service.HDRPCService;

public class FileSizeDisplay
{
    /**
     * Converts a given byte-size into a more readable format, showing up to two decimal points.
     * @param bytes the size in bytes
     * @return A human-readable string containing the file size value as well as the unit the value is displayed in.
     */
    public static String convertFileSize( final double bytes )
    {
        final String[] units = {
            "bytes", "KB", "MB", "GB", "TB"
        };
        // -1 stands for an unknown size and yields an empty string.
        if( bytes == -1 )
        {
            return "";
        }
        double size = bytes;
        int i;
        // Divides only while above 1024, so 1024 stays "1024 bytes" and 1536 becomes "1.50 KB".
        // Output uses HDRPCService's default locale.
        for( i = 0; size > 1024; i++ )
        {
            size /= 1024;
        }
        // this displays the index 0 (bytes) as an integer value and therefore rounds to the nearest integer
        if( i == 0 )
        {
            return String.format( HDRPCService.getDefaultLocale(), "%.0f %s", Double.valueOf( size ), units[i] );
        }
        if( i < units.length )
        {
            return String.format( HDRPCService.getDefaultLocale(), "%.2f %s", Double.valueOf( size ), units[i] );
        }
        // display the size in bytes as a decimal number
        return String.format( HDRPCService.getDefaultLocale(), "%.0f %s", Double.valueOf( bytes ), units[0] );
    }
}

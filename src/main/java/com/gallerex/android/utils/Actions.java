/*
 * Places a phone call at once through an ACTION_CALL intent for the given number; any failure,
 * such as a SecurityException when the app lacks call permission, is logged and swallowed.
 */
package com.gallerex.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Actions {
    
    public static void call(Context context, String phoneNumber){ 
        
        
        try{
            Intent intent = 
                    new Intent(Intent.ACTION_CALL)
                    .setData( Uri.parse("tel:" + phoneNumber) );

            context.startActivity( intent );
        }catch(Exception x){
            Logger.e("Actions.call", x);
        }
    }
}

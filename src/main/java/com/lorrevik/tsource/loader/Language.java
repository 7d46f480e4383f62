/*
 * Pairs a language id with its name, and shows only the name as text.
 */
package com.lorrevik.tsource.loader;

public class Language {
    public String mId="";
    public String mName="";
    
    public Language(String id, String name){
    	mId = id;
    	mName = name;
    }
    
    /**
     * Any code that turns this object into text gets the name, never the id.
     */
    @Override
    public String toString()
    {
        return mName;
    }
}

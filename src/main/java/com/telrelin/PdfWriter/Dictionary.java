package com.telrelin.PdfWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Représente un dictionnaire en pdf
 */
class Dictionary
{
    private static class KeyValue
    {
        final String mKey;
        final String mValue;
        
        KeyValue(String key, String value)
        {
            mKey = key;
            mValue = value;
        }
    }
    private final List<KeyValue> map = new ArrayList<KeyValue>();

    /**
     * Ajoute une association.
     * @param key   la clef de l'association.
     * @param value la valeur de l'association.
     */
    public void set(String key, String value)
    {
        map.add(new KeyValue(key, value));
    }
    
    /**
     * Transforme ce dictionnaire en une chaîne pdf.
     * @return une chaîne de version pdf du dictionnaire.
     */
    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        out.append("<<");
        for(KeyValue kv : map)
        {
            out.append("\n/").append(kv.mKey).append(" ").append(kv.mValue);
        }
        out.append(">>\n");
        return out.toString();
    }
}

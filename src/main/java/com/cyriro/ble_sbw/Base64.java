/*
 * Converts between bytes and Base64 text, and renders bytes as uppercase hex. The constructor
 * builds reverse lookup tables from the alphabet strings. The instance method Decode reads those
 * tables, so decoding needs an object such as the shared Instance. Encode and bytesToHex are
 * static and use only the forward alphabets.
 */
package com.cyriro.ble_sbw;

import java.io.ByteArrayOutputStream;

public class Base64 
{
    /**
     * The pad and end codes equal the positions of char64pad and char64end in toBase64; the unused
     * codes mark characters outside an alphabet.
     */
    static final int	base16max=17,			base16unused=16,	
    		base64end=65, base64max=67, base64unused=66, 
    		base64pad=64;
    static final char	char64end='<', char64pad='=';
    static final String	toBase16="0123456789ABCDEF",
    		toBase64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    			+ "0123456789+/" + char64pad + char64end;
    static Base64 Instance=new Base64();
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray(); 
    		
    byte[]	fromBase64=new byte[256], fromBase16=new byte[256];
    
    public Base64()
    {
    	// Every slot starts as unused, so only alphabet characters get a real value.
    	for(int i=0; i<fromBase64.length; i++)
    	{
    		this.fromBase64[i]=base64unused;
    		this.fromBase16[i]=base16unused;
    	}   	
    	for(int i=0; i<toBase64.length(); i++)
    	{
    		this.fromBase64[toBase64.charAt(i)]=(byte)i;
    	}
    	for(int i=0; i<toBase16.length(); i++)
    	{
    		this.fromBase16[toBase16.charAt(i)]=(byte)i;
    	}
    }
    
    byte[] Decode(String value)
    {
    	ByteArrayOutputStream result=new ByteArrayOutputStream();
    	int i=0, pos=0, data=0;
    	byte   ch;
    	char c;
    	for(i=0; i<value.length(); i++)
    	{
    		c=value.charAt(i);
    		ch=this.fromBase64[c]; 
    		// skip characters outside the alphabet, stop at padding or end marker
    		switch(ch)
    		{
    		case base64unused: continue;
    		case base64pad: case base64end: i=value.length(); continue;
    		}
   			// Four 6-bit symbols become three bytes: each symbol after the first completes one
   			// byte and carries its low bits in data. A trailing group of two symbols yields one
   			// byte, and a group of three yields two.
   			switch(pos++)
   			{
    		case 0: data=ch<<2; break;
    		case 1: result.write((data|((ch & 0x00ff)>>>4))&0x00ff); data=(ch&0x000f)<<4; break;
    		case 2: result.write((data|((ch&0x00ff)>>>2))&0x00ff); data=(ch&0x0003)<<6; break;
    		default: result.write(data|ch); data=0; pos=0;
    		}    		
    	}
    	return result.toByteArray();    	     
    }
    
    static String Encode(byte[] value)
    {
    	int		nIn=value.length;
    	int		nCharsPerLine=72;
    	
    	int		i, nInLine=0;
    	StringBuilder result=new StringBuilder();
    	// The loop leaves i at the first leftover byte.
    	for(i=0; i<=nIn-3; i+=3)
    	{
    		result.append(toBase64.charAt( ((value[i]&0x00fc)>>>2)));
    		result.append(toBase64.charAt(((value[i]&0x0003)<<4)|((value[i+1]&0x00f0)>>>4)));
    		result.append(toBase64.charAt(((value[i+1]&0x000f)<<2)|((value[i+2]&0x00c0)>>>6)));
    		result.append(toBase64.charAt(value[i+2]&0x003f));
    		nInLine+=4;
    		// CRLF after every 72 characters (18 groups), never after the tail.
    		if(nInLine>=nCharsPerLine) 
    		{
    			result.append('\r');result.append('\n');nInLine=0;
    		}    		    		
    	}
    	
    	// Example: 5 bytes give one full group, then three characters and one pad, 8 in all.
    	switch(nIn%3)
    	{
    	case 1: result.append(toBase64.charAt((value[i]&0x00fc)>>>2));
    			result.append(toBase64.charAt((value[i]&0x0003)<<4));
    			result.append(char64pad); result.append(char64pad);
    			break;
    	case 2: result.append(toBase64.charAt((value[i]&0x00fc)>>>2));
    			result.append(toBase64.charAt(((value[i]&0x0003)<<4)|((value[i+1]&0x00f0)>>>4) ));
    			result.append(toBase64.charAt((value[i+1]&0x000f)<<2));
    			result.append(char64pad);
    			break;
    	default:         			  	
    			break;
    	}    	    	
    	return  result.toString();
    }
    
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking maps negative bytes into 0..255, so byte -1 gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}

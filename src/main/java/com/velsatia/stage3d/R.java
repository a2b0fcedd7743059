package com.velsatia.stage3d;

public final class R {
	
	public static final class mipmap{ 
		public static final int ic_launcher = 0x7f010000;
	}
	
	public static final class style{
		public static final int S3d=0x7f020000;
	}
}

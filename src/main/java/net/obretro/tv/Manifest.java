package net.obretro.tv;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Permission name prefixed with this build's application id, net.obretro.box.
		 */
		public static final String C2D_MESSAGE = "net.obretro.box.permission.C2D_MESSAGE";
	}
}

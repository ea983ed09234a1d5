package com.facebook.drawee.backends.pipeline;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int actualImageScaleType = 2130968614;
		public static final int backgroundImage = 2130968634;
		public static final int fadeDuration = 2130968879;
		public static final int failureImage = 2130968880;
		public static final int failureImageScaleType = 2130968881;
		public static final int overlayImage = 2130969075;
		public static final int placeholderImage = 2130969091;
		public static final int placeholderImageScaleType = 2130969092;
		public static final int pressedStateOverlayImage = 2130969104;
		public static final int progressBarAutoRotateInterval = 2130969108;
		public static final int progressBarImage = 2130969109;
		public static final int progressBarImageScaleType = 2130969110;
		public static final int retryImage = 2130969128;
		public static final int retryImageScaleType = 2130969129;
		public static final int roundAsCircle = 2130969132;
		public static final int roundBottomLeft = 2130969133;
		public static final int roundBottomRight = 2130969134;
		public static final int roundTopLeft = 2130969135;
		public static final int roundTopRight = 2130969136;
		public static final int roundWithOverlayColor = 2130969137;
		public static final int roundedCornerRadius = 2130969138;
		public static final int roundingBorderColor = 2130969139;
		public static final int roundingBorderWidth = 2130969140;
		public static final int viewAspectRatio = 2130969338;

		private attr() {
		}
	}

	public static final class id {
		public static final int center = 2131296426;
		public static final int centerCrop = 2131296427;
		public static final int centerInside = 2131296428;
		public static final int fitCenter = 2131296605;
		public static final int fitEnd = 2131296606;
		public static final int fitStart = 2131296607;
		public static final int fitXY = 2131296609;
		public static final int focusCrop = 2131296619;
		public static final int none = 2131296892;

		private id() {
		}
	}

	public static final class styleable {
		public static final int[] GenericDraweeView = new int[] {
		2130968614,
		2130968634,
		2130968879,
		2130968880,
		2130968881,
		2130969075,
		2130969091,
		2130969092,
		2130969104,
		2130969108,
		2130969109,
		2130969110,
		2130969128,
		2130969129,
		2130969132,
		2130969133,
		2130969134,
		2130969135,
		2130969136,
		2130969137,
		2130969138,
		2130969139,
		2130969140,
		2130969338 };
		public static final int GenericDraweeView_actualImageScaleType = 0;
		public static final int GenericDraweeView_backgroundImage = 1;
		public static final int GenericDraweeView_fadeDuration = 2;
		public static final int GenericDraweeView_failureImage = 3;
		public static final int GenericDraweeView_failureImageScaleType = 4;
		public static final int GenericDraweeView_overlayImage = 5;
		public static final int GenericDraweeView_placeholderImage = 6;
		public static final int GenericDraweeView_placeholderImageScaleType = 7;
		public static final int GenericDraweeView_pressedStateOverlayImage = 8;
		public static final int GenericDraweeView_progressBarAutoRotateInterval = 9;
		public static final int GenericDraweeView_progressBarImage = 10;
		public static final int GenericDraweeView_progressBarImageScaleType = 11;
		public static final int GenericDraweeView_retryImage = 12;
		public static final int GenericDraweeView_retryImageScaleType = 13;
		public static final int GenericDraweeView_roundAsCircle = 14;
		public static final int GenericDraweeView_roundBottomLeft = 15;
		public static final int GenericDraweeView_roundBottomRight = 16;
		public static final int GenericDraweeView_roundTopLeft = 17;
		public static final int GenericDraweeView_roundTopRight = 18;
		public static final int GenericDraweeView_roundWithOverlayColor = 19;
		public static final int GenericDraweeView_roundedCornerRadius = 20;
		public static final int GenericDraweeView_roundingBorderColor = 21;
		public static final int GenericDraweeView_roundingBorderWidth = 22;
		public static final int GenericDraweeView_viewAspectRatio = 23;

		private styleable() {
		}
	}
}

/*
 * Builds the app's white, scrolling page layout and styled text, button and info-row views, and
 * supplies static helpers for byte packing, component definitions, preference lookups, message
 * formatting and suppressed exceptions. Its Parcel writers follow one protocol: writeHeader writes
 * the field id and a placeholder length, the writer appends the payload, and finishHeader seeks
 * back to fill in the payload's byte length. Null values are skipped with no header at all. UI
 * helpers size everything through dpToPx, so margins and paddings given in dp scale with screen
 * density. initMessagingDelegation reads a stored flag and manifest meta-data before it runs
 * delegation on Android Q and later.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import api.ApiCallback;
import api.ClientImpl;
import api.ConnectionCallbacks;

import client.ClientOptions;

import components.ComponentDefinition;
import components.ConstantFactory;
import components.Dependency;
import components.InterfaceKeys;

import core.ComponentRegistrar;
import app.shared.SetupRunningState;

import tasks.ContextFoldFunction;
import tasks.TaskContext;
import tasks.CoroutineDefaults;

import futures.Callback;
import futures.DataSource;
import futures.Event;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import intrinsics.KotlinIntrinsics;

import library.ComponentImpl;

import notifications.NotificationDelegate;

import prefs.PreferenceKey;
import prefs.Preferences;

import reflection.ReflectionCache;

import com.melleria.adb.AdbSupport;

import versions.AndroidVersion;

import app.boardsync.DelegationRunnable;
import app.boardsync.TaskAdapter;

import app.setup.AdbConnection;

import app.ui.localized.LocalizedButton;
import app.ui.localized.LocalizedTextView;
import app.ui.localized.UiLocalizer;

public abstract class UiHelper
{
    /**
     * Forwards every argument unchanged to buildClient, so a subclass changes client creation by
     * overriding buildClient only.
     */
    public ClientImpl createClient( Context context, Looper looper, ClientOptions clientOptions, Object apiOptions, ApiCallback apiCallback, ConnectionCallbacks connectionCallbacks )
    {
        return buildClient( context, looper, clientOptions, apiOptions, apiCallback, connectionCallbacks );

    }

    /**
     * Unless a subclass overrides this, every call, including those through createClient, ends in
     * UnsupportedOperationException.
     */
    public ClientImpl buildClient( Context context, Looper looper, ClientOptions clientOptions, Object apiOptions, ApiCallback apiCallback, ConnectionCallbacks connectionCallbacks )
    {
        throw new UnsupportedOperationException( "buildClient must be implemented");

    }

    public abstract boolean matchesRequest(DataSource source, Callback callback);

    public abstract boolean matchesWithData(DataSource source, Object expected, Object update);

    public abstract boolean compareItems(DataSource source, Event expected, Event update);

    public abstract void onItemChanged(Event event, Event next);

    public abstract void onItemThread(Event event, Thread thread);


    public static AdbConnection createPageLayout( final Activity activity )
    {
        // Both system bars are painted white, so the light flags below are needed to switch their
        // icons to dark and keep them visible.
        activity.getWindow().setStatusBarColor( Color.WHITE );
        activity.getWindow().setNavigationBarColor( Color.WHITE );

        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        // The light navigation bar flag needs API 26 (O). Older devices keep only the light
        // status bar.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
        {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility( flags );

        final LinearLayout root = new LinearLayout( activity );

        root.setOrientation( LinearLayout.VERTICAL );
        root.setBackgroundColor( Color.WHITE );

        final ScrollView scrollView = new ScrollView( activity );
        // Fill-viewport stretches short content to the scroll view's full height instead of
        // leaving it collapsed at the top.
        scrollView.setFillViewport( true );

        final LinearLayout content = new LinearLayout( activity );
        content.setOrientation( LinearLayout.VERTICAL );
        content.setPadding( dpToPx( activity, 22 ), dpToPx( activity, 14 ), dpToPx( activity, 22 ), dpToPx( activity, 28 ) );

        scrollView.addView( content );

        // A zero height with weight 1 lets the scroll view take whatever vertical space is left
        // after any other children of root are measured.
        final LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0 );
        scrollParams.weight = 1;

        root.addView( scrollView, scrollParams );

        UiLocalizer.addLanguageSpinner( activity, root, root );

        // The returned object bundles root and content; callers add their page views to content,
        // which is the scrolling area.
        activity.setContentView( root );

        return new AdbConnection( 9, root, content );
    }

    public static LocalizedTextView createTextView( final Activity activity, final String text, final int size, final boolean medium )
    {
        final LocalizedTextView textView = new LocalizedTextView( activity );

        textView.setText( text );
        textView.setTextSize( size );
        // The value is a packed ARGB int, negative because its alpha byte is set.
        textView.setTextColor( -14671580 );
        textView.setTypeface( Typeface.create( medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL ) );
        // Extra line spacing is given in px derived from 3 dp, so it scales with density; the
        // multiplier 1 leaves the normal spacing unchanged.
        textView.setLineSpacing( dpToPx( activity, 3 ), 1 );

        return textView;
    }

    public static LocalizedButton createButton( final Activity activity, final String text )
    {
        final LocalizedButton button = new LocalizedButton( activity );

        // All-caps goes off first: turning it off sets the text again, and a Localized button would
        // keep that translation as its original.
        button.setAllCaps( false );
        button.setText( text );
        button.setTextSize( 14.0F );
        button.setTextColor( Color.WHITE );
        button.setTypeface( Typeface.create( "sans-serif-medium", Typeface.NORMAL ) );
        button.setMinHeight( dpToPx( activity, 49 ) );
        button.setPadding( dpToPx( activity, 16 ), dpToPx( activity, 10 ), dpToPx( activity, 16 ), dpToPx( activity, 10 ) );

        // The background drawable is looked up by a raw resource id and then tinted by the state
        // list below.
        button.setBackground( activity.getDrawable( 2130968610 ) );

        // Order matters in a ColorStateList: the first matching state set wins, so the disabled
        // entry must come before the empty set, which matches any state.
        final ColorStateList buttonTint = new ColorStateList
        (
            new int[][]
                {
                    new int[] { -android.R.attr.state_enabled },
                    new int[0]
                },
            new int[]
                {
                    -5003317,
                    -10006364
                }
        );

        button.setBackgroundTintList( buttonTint );

        return button;
    }

    public static GradientDrawable createRoundedBackground( final Activity activity )
    {
        final GradientDrawable background = new GradientDrawable();

        background.setColor( Color.WHITE );
        background.setCornerRadius( dpToPx( activity, 14 ) );
        // The stroke width is converted to at least one device pixel on most densities; for
        // example density 1.5 gives Math.round(1.5) = 2 px.
        background.setStroke( dpToPx( activity, 1 ), -2172951 );

        return background;
    }

    public static void addWithMargins( final Activity activity, final LinearLayout parent, final View view, final int topDp, final int bottomDp )
    {
        // Full width, wrap-content height; only the vertical margins come from the caller,
        // converted from dp.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );

        params.topMargin = dpToPx( activity, topDp );
        params.bottomMargin = dpToPx( activity, bottomDp );

        parent.addView( view, params );
    }

    public static void addInfoRow( final Activity activity, final LinearLayout parent, final String title, final String value, final boolean prominent )
    {
        final LinearLayout row = new LinearLayout( activity );

        // Baseline alignment is turned off so that rows whose two texts have different sizes are
        // centred vertically rather than lined up on the text baseline.
        row.setBaselineAligned( false );
        row.setGravity( Gravity.CENTER_VERTICAL );

        final TextView titleView = createTextView( activity, title, 14, false );
        titleView.setTextColor( -10198933 );

        // The value is a plain TextView, not a LocalizedTextView, and is registered in
        // UiLocalizer.skippedViews, so it is kept apart from the localized labels.
        final TextView valueView = new TextView( activity );

        UiLocalizer.skippedViews.add( valueView );

        valueView.setText( value );
        valueView.setTextSize( prominent ? 22.0F : 16.0F );
        valueView.setTextColor( prominent ? -10006364 : -14671580 );
        valueView.setTypeface( Typeface.create( prominent ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL ) );
        valueView.setTextIsSelectable( false );

        // Rows whose title starts with "Device ID" get a single, auto-shrinking line and a wider
        // value column, since such values are long strings.
        final boolean identifier = title.startsWith( "Device ID" );

        if ( identifier )
        {
            valueView.setMaxLines( 1 );
            valueView.setHorizontallyScrolling( false );
            // Auto-size shrinks the text from 16 sp down to 12 sp in 1 sp steps until it fits on
            // its one line.
            valueView.setAutoSizeTextTypeUniformWithConfiguration( 12, 16, 1, android.util.TypedValue.COMPLEX_UNIT_SP );
        }

        // Both columns have width 0, so the weights alone split the row: 35/65 for an identifier
        // row, 56/44 otherwise.
        row.addView( titleView, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, identifier ? 0.35F : 0.56F ) );
        row.addView( valueView, new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, identifier ? 0.65F : 0.44F ) );

        addWithMargins( activity, parent, row, 8, 8 );
    }

    public static int dpToPx( final Activity activity, final int dp )
    {
        // Rounds to the nearest pixel; for example 22 dp at density 2.75 is 60.5, which Math.round
        // turns into 61 px.
        return Math.round( dp * activity.getResources().getDisplayMetrics().density );
    }

    public static void writeIntLittleEndian( final int value, final int offset, final byte[] bytes )
    {
        // The least significant byte goes first; the array must have at least offset + 4 bytes or
        // an ArrayIndexOutOfBoundsException is thrown.
        bytes[ offset ] = (byte) value;
        bytes[ offset + 1 ] = (byte) ( value >>> 8 );
        bytes[ offset + 2 ] = (byte) ( value >>> 16 );
        bytes[ offset + 3 ] = (byte) ( value >>> 24 );
    }

    public static int readIntLittleEndian( final int offset, final byte[] bytes )
    {
        // The lower three bytes are masked with 255 to stop sign extension; the top byte needs no
        // mask because shifting it by 24 pushes any extended sign bits out of the int.
        return ( bytes[ offset ] & 255 ) | ( ( bytes[ offset + 1 ] & 255 ) << 8 ) | ( ( bytes[ offset + 2 ] & 255 ) << 16 ) | ( bytes[ offset + 3 ] << 24 );
    }

    public static int readIntBigEndian( final int offset, final byte[] bytes )
    {
        // Reverse of writeIntBigEndian: the first byte is the most significant; for bytes 00 00 01
        // 02 the result is 258.
        return ( ( ( bytes[ offset ] << 24 ) | ( ( bytes[ offset + 1 ] & 255 ) << 16 ) | ( ( bytes[ offset + 2 ] & 255 ) << 8 ) ) | ( bytes[ offset + 3 ] & 255 ) );
    }

    public static ComponentDefinition createComponent( final String name, final String version )
    {
        final ComponentImpl component = new ComponentImpl( name, version );

        // The sets are copied when the definition is built, so later changes to these locals do
        // not reach it.
        final HashSet providedTypes = new HashSet();
        final HashSet dependencies = new HashSet();
        final HashSet publishedEvents = new HashSet();

        // The definition provides ComponentImpl and has no dependencies; its factory always hands
        // back the one instance built above.
        providedTypes.add( InterfaceKeys.of( ComponentImpl.class ) );

        final ConstantFactory factory = new ConstantFactory( 0, component );

        return new ComponentDefinition( null, new HashSet( providedTypes ), new HashSet( dependencies ), 0, 1, factory, publishedEvents );
    }

    public static ComponentDefinition createComponentFactory( final String name, final ComponentRegistrar componentRegistrar )
    {
        // With an empty interface array the loop below adds nothing, so the definition provides
        // only the ComponentImpl key.
        final Class[] interfaces = new Class[ 0 ];

        final HashSet providedTypes = new HashSet();
        final HashSet dependencies = new HashSet();
        final HashSet publishedEvents = new HashSet();

        providedTypes.add( InterfaceKeys.of( ComponentImpl.class ) );

        for ( final Class cls : interfaces )
        {
            SetupRunningState.checkNotNull( cls, "Null interface" );
            providedTypes.add( InterfaceKeys.of( cls ) );
        }

        final Dependency contextDependency = Dependency.required( Context.class );

        // A component that both provides and requires the Context key is rejected before the
        // definition is built.
        if ( providedTypes.contains( contextDependency.type ) )
        {
            throw new IllegalArgumentException( "Components are not allowed to depend on interfaces they themselves provide." );
        }

        dependencies.add( contextDependency );

        return new ComponentDefinition( null, new HashSet( providedTypes ), new HashSet( dependencies ), 0, 1, new TaskAdapter( 3, name, componentRegistrar ), publishedEvents );
    }

    public static void writeLongBigEndian( final long value, final byte[] bytes, final int offset )
    {
        // The high 32 bits go first at offset and the low 32 bits at offset + 4, so eight bytes
        // are written.
        writeIntBigEndian( (int) ( value >>> 32 ), offset, bytes );
        writeIntBigEndian( (int) value, offset + 4, bytes );

    }

    // True unless the byte is a UTF-8 continuation byte (0x80..0xBF).
    public static boolean isNotContinuationByte( final byte b )
    {
        // As a signed byte, 0xBF is -65 and 0x80 is -128, so any value above -65 is a lead byte or
        // plain ASCII.
        return b > -65;
    }

    // Swaps the bits selected by mask with the bits shift positions above them.
    public static long deltaSwap( final long value, final long mask, final int shift )
    {
        // The mask and mask << shift must not overlap. Example: value 0b10, mask 1, shift 1 gives
        // delta 1 and result 0b01, so bit 1 moved to bit 0.
        final long delta = mask & ( ( value >>> shift ) ^ value );
        return value ^ ( delta ^ ( delta << shift ) );
    }

    public static final Object getValueOrDefault( final Preferences preferences, final PreferenceKey key, final Serializable defaultValue )
    {
        // Throws at once if preferences or key is null, before the map is read.
        KotlinIntrinsics.checkNotNullParameter( preferences, "<this>" );
        KotlinIntrinsics.checkNotNullParameter( key, "key" );

        Object value = preferences.values.get( key );

        // Byte arrays are returned as copies, so a caller that changes the result cannot change
        // the stored value.
        if ( value instanceof byte[] )
        {
            byte[] bytes = (byte[]) value;
            value = Arrays.copyOf( bytes, bytes.length );
            KotlinIntrinsics.checkNotNullExpressionValue( value, "copyOf(this, size)" );
        }

        Object obj = defaultValue;

        // A key that is absent or maps to null yields defaultValue; any stored non-null value
        // takes priority.
        if ( value != null )
        {
            obj = value;
        }

        return obj;
    }

    public static void writeBundle( final Parcel parcel, final int id, final Bundle bundle )
    {
        // A null bundle writes nothing, not even a header, so a reader finds the field absent.
        if ( bundle == null )
        {
            return;
        }

        final int headerPosition = writeHeader( parcel, id );
        parcel.writeBundle( bundle );

        finishHeader( parcel, headerPosition );

    }

    // Writes the field id with a placeholder length and returns the position after the header.
    public static int writeHeader( final Parcel parcel, final int id )
    {
        // OR-ing with -65536 sets the upper 16 bits and keeps id in the lower 16; the following 0
        // is a length placeholder that finishHeader overwrites.
        parcel.writeInt( -65536 | id );
        parcel.writeInt( 0 );

        // The returned position is where the payload starts; finishHeader needs it to find the
        // length slot four bytes earlier.
        return parcel.dataPosition();

    }

    public static void writeParcelable( final Parcel parcel, final int id, final Parcelable parcelable, final int flags )
    {
        if ( parcelable == null )
        {
            return;
        }

        final int headerPosition = writeHeader( parcel, id );
        // Payload bytes follow the header directly; finishHeader then records how many were
        // written.
        parcelable.writeToParcel( parcel, flags );

        finishHeader( parcel, headerPosition );

    }

    public static void writeString( final Parcel parcel, final int id, final String str )
    {
        if ( str == null )
        {
            return;
        }

        final int headerPosition = writeHeader( parcel, id );
        parcel.writeString( str );

        finishHeader( parcel, headerPosition );

    }

    public static void writeTypedArray( final Parcel parcel, final int id, final Parcelable[] parcelables, final int flags )
    {
        if ( parcelables == null )
        {
            return;
        }

        final int headerPosition = writeHeader( parcel, id );
        final int length = parcelables.length;

        // The element count is written before the elements so a reader knows how many entries
        // follow.
        parcel.writeInt( length );

        for ( int index = 0; index < length; index++ )
        {
            final Parcelable parcelable = parcelables[ index ];

            if ( parcelable == null )
            {
                parcel.writeInt( 0 );
            }
            else
            {
                // Example: if an element writes 12 bytes from position p + 4, the 1 at p is later
                // replaced by 12 and writing resumes at p + 16.
                final int lengthPosition = parcel.dataPosition();

                parcel.writeInt( 1 );

                final int startPosition = parcel.dataPosition();

                parcelable.writeToParcel( parcel, flags );

                final int endPosition = parcel.dataPosition();

                // The 1 written above is only a placeholder. It is overwritten with the element's
                // byte length (endPosition - startPosition), and the position is then restored
                // past the element. Null elements keep a plain 0.
                parcel.setDataPosition( lengthPosition );
                parcel.writeInt( endPosition - startPosition );
                parcel.setDataPosition( endPosition );
            }
        }

        finishHeader( parcel, headerPosition );

    }

    public static void writeParcelableArray( final Parcel parcel, final int id, final List list )
    {
        if ( list == null )
        {
            return;
        }

        final int headerPosition = writeHeader( parcel, id );
        final int size = list.size();

        parcel.writeInt( size );

        for ( int index = 0; index < size; index++ )
        {
            // Each list entry must be Parcelable or the cast throws ClassCastException; unlike
            // writeTypedArray, elements are always written with flags 0.
            final Parcelable parcelable = (Parcelable) list.get( index );

            if ( parcelable == null )
            {
                parcel.writeInt( 0 );
            }
            else
            {
                final int lengthPosition = parcel.dataPosition();

                parcel.writeInt( 1 );

                final int startPosition = parcel.dataPosition();

                parcelable.writeToParcel( parcel, 0 );

                final int endPosition = parcel.dataPosition();

                parcel.setDataPosition( lengthPosition );
                parcel.writeInt( endPosition - startPosition );
                parcel.setDataPosition( endPosition );
            }
        }

        finishHeader( parcel, headerPosition );

    }

    public static void initMessagingDelegation( final Context context )
    {
        // The stored flag lets later calls return at once without reading the package manager.
        if ( AdbSupport.getMessagingPrefs( context ).getBoolean( "proxy_notification_initialized", false ) )
        {
            return;
        }

        boolean enabled = true;

        try
        {
            final Context applicationContext = context.getApplicationContext();
            final PackageManager packageManager = applicationContext.getPackageManager();

            if ( packageManager != null )
            {
                // GET_META_DATA is required; without it applicationInfo.metaData is not filled in.
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo( applicationContext.getPackageName(), PackageManager.GET_META_DATA );

                if ( applicationInfo != null && applicationInfo.metaData != null && applicationInfo.metaData.containsKey( "firebase_messaging_notification_delegation_enabled" ) )
                {
                    enabled = applicationInfo.metaData.getBoolean( "firebase_messaging_notification_delegation_enabled" );
                }
            }
        }
        catch ( final PackageManager.NameNotFoundException unused )
        {
            // Delegation stays enabled when the package info is unavailable.
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
            final NotificationDelegate delegate = new NotificationDelegate();
            // run() is called directly, so the delegation work happens on the calling thread
            // rather than a new one.
            new DelegationRunnable( context, enabled, delegate ).run();
        }
        else
        {
            SetupRunningState.forResult( null );
        }

    }

    public static String format( final String template, final Object... args )
    {
        int argIndex = 0;

        // Capacity estimate: the template length plus 16 characters for each argument; the builder
        // still grows if values are longer.
        final int initialBufferSize = template.length() + ( args.length * 16 );

        final StringBuilder builder = new StringBuilder( initialBufferSize );

        int templateStart;

        int placeholderPos = 0;

        templateStart = 0;

        // Only "%s" is a placeholder. Example: format("x %s y %s", 1) gives "x 1 y %s", the unused
        // placeholder kept as it is.
        while ( argIndex < args.length && ( placeholderPos = template.indexOf( "%s", templateStart ) ) != -1 )
        {
            builder.append( template, templateStart, placeholderPos );
            builder.append( safeToString( args[ argIndex++ ] ) );
            templateStart = placeholderPos + 2;
        }

        builder.append( template, templateStart, template.length() );

        // Surplus arguments are appended in brackets. Example: format("x %s", 1, 2, 3) gives "x 1
        // [2, 3]".
        if ( argIndex < args.length )
        {
            String separator = " [";

            while ( argIndex < args.length )
            {
                builder.append( separator );
                builder.append( safeToString( args[ argIndex++ ] ) );
                separator = ", ";
            }

            builder.append( ']' );
        }

        return builder.toString();
    }

    public static String safeToString( final Object obj )
    {
        if ( obj == null )
        {
            return "null";
        }

        try
        {
            return obj.toString();
        }
        catch ( final Exception e )
        {
            // The fallback name uses the identity hash, so it does not call the object's own
            // hashCode, which could also throw.
            final String str = obj.getClass().getName() + '@' + Integer.toHexString( System.identityHashCode( obj ) );
            Logger.getLogger( "com.google.common.base.Strings" ).logp( Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat( str ), e );

            String name = e.getClass().getName();

            int strLength = str.length();
            int nameLength = name.length();

            // The capacity counts '<' plus " threw " as 8 characters and the closing '>' as 1
            // more.
            StringBuilder result = new StringBuilder( strLength + 8 + nameLength + 1 );
            result.append( '<' );
            result.append( str );
            result.append( " threw " );
            result.append( name );
            result.append( '>' );

            return result.toString();
        }
    }

    public static void addSuppressed( final Throwable throwable, final Throwable exception )
    {
        try
        {
            KotlinIntrinsics.checkNotNullParameter( throwable, "<this>" );
            KotlinIntrinsics.checkNotNullParameter( exception, "exception" );

            // A throwable cannot suppress itself, as Throwable.addSuppressed rejects that with
            // IllegalArgumentException, so that case is skipped.
            if ( throwable != exception )
            {
                final Integer sdkVersion = AndroidVersion.sdkVersion;

                // Below KitKat the call goes through a cached reflective Method, and nothing
                // happens if that Method is null; an unknown version takes the direct call.
                if ( sdkVersion != null && sdkVersion < Build.VERSION_CODES.KITKAT )
                {
                    final Method addSuppressedMethod = ReflectionCache.addSuppressedMethod;

                    if ( addSuppressedMethod != null )
                    {
                        addSuppressedMethod.invoke( throwable, new Object[] { exception } );
                    }
                }
                else
                {
                    throwable.addSuppressed( exception );
                }
            }
        }
        catch ( final Throwable thrown )
        {
            // Any failure, including reflective invoke errors, is rethrown as it is, without
            // wrapping and without a checked-exception declaration.
            throw rethrowUnchecked( thrown );
        }
    }

    public static String interleave( String first, String second )
    {
        final int lengthDifference = first.length() - second.length();

        // The first string must be the same length as the second or exactly one character longer.
        if ( lengthDifference < 0 || lengthDifference > 1 )
        {
            throw new IllegalArgumentException( "Invalid input received" );
        }

        final StringBuilder sb = new StringBuilder( first.length() + second.length() );

        // Characters alternate starting with first; example: "ace" and "bd" give "abcde".
        for ( int i = 0; i < first.length(); i++ )
        {
            sb.append( first.charAt( i ) );

            if ( second.length() > i )
            {
                sb.append( second.charAt( i ) );
            }
        }

        return sb.toString();
    }

    // Back-patches the length written by writeHeader.
    public static void finishHeader( final Parcel parcel, final int headerPosition )
    {
        final int dataPosition = parcel.dataPosition();
        // The length slot is the int just before headerPosition; after it is written, the position
        // goes back to the end of the payload.
        parcel.setDataPosition( headerPosition - 4 );
        parcel.writeInt( dataPosition - headerPosition );
        parcel.setDataPosition( dataPosition );
    }

    public static void writeShortPair( final Parcel parcel, final int low, final int high )
    {
        // low must fit in 16 unsigned bits or its upper bits mix with high; example: low 5, high 2
        // gives 0x00020005, which is 131077.
        parcel.writeInt( low | ( high << 16 ) );
    }

    public static TaskContext mergeContext( final TaskContext main, final TaskContext context )
    {
        KotlinIntrinsics.checkNotNullParameter( context, "context" );

        // An empty context adds nothing, so main is returned as it is and the fold is skipped.
        if ( context == CoroutineDefaults.EMPTY )
        {
            return main;
        }

        // The fold starts from main and visits the elements of context in turn, building the
        // merged result.
        return (TaskContext) context.fold( main, new ContextFoldFunction( 1 ) );
    }

    public static void writeIntBigEndian( final int value, final int offset, final byte[] bytes )
    {
        // The most significant byte is written first, the reverse order of writeIntLittleEndian.
        bytes[ offset ] = (byte) ( value >>> 24 );
        bytes[ offset + 1 ] = (byte) ( value >>> 16 );
        bytes[ offset + 2 ] = (byte) ( value >>> 8 );
        bytes[ offset + 3 ] = (byte) value;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrowUnchecked( final Throwable thrown ) throws T
    {
        // Type erasure makes the cast unchecked, so any throwable passes through; the
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)" to end their
        // control flow.
        throw (T) thrown;
    }
}

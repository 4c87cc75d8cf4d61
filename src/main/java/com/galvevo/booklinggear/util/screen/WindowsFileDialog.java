package com.galvevo.booklinggear.util.screen;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Windows image chooser owned by the Minecraft window and carrying its icon. */
public final class WindowsFileDialog implements AutoCloseable {
    private final long ownerHwnd;
    private final String title;
    private final String initialPath;
    private final String filterLabel;
    private volatile boolean cancelled;
    volatile Pointer dialog;
    private HookProc hook;

    /** Creates a dialog descriptor; {@link #open()} performs the blocking native call. */
    public WindowsFileDialog(final long ownerHwnd, final String title,
                             final String initialPath, final String filterLabel) {
        this.ownerHwnd = ownerHwnd;
        this.title = title;
        this.initialPath = initialPath == null ? "" : initialPath;
        this.filterLabel = filterLabel;
    }

    /** Returns whether the current platform exposes the Win32 image chooser. */
    public static boolean isSupported() {
        return Platform.isWindows();
    }

    /** Blocks until the chooser closes; returns the selected path, or null when cancelled. */
    public String open() throws IOException {
        if (this.cancelled) {
            return null;
        }
        if (!isSupported()) {
            throw new IOException("Windows file dialogs are unavailable");
        }
        final Pointer owner = new Pointer(this.ownerHwnd);
        if (!Api.USER.IsWindow(owner)) {
            throw new IOException("The Minecraft window is unavailable");
        }
        // The shell image dialog uses OLE interfaces; initialize them on this caller thread too.
        final int initialized = Api.OLE.CoInitializeEx(null, 2);
        Pointer copiedLarge = null;
        Pointer copiedSmall = null;
        Pointer installedHook = null;
        try {
            Pointer large = ownerIcon(owner, 1);
            Pointer small = ownerIcon(owner, 0);
            if (large == null) {
                large = small;
            }
            if (small == null) {
                small = large;
            }
            copiedLarge = large == null ? null : Api.USER.CopyIcon(large);
            copiedSmall = small == null ? null : Api.USER.CopyIcon(small);
            final Pointer sharedLarge = copiedLarge;
            final Pointer sharedSmall = copiedSmall;
            hook = (code, window, data) -> {
                if (code == 5 && owner.equals(Api.USER.GetWindow(window, 4))) {
                    final char[] className = new char[32];
                    Api.USER.GetClassNameW(window, className, className.length);
                    if ("#32770".equals(Native.toString(className))) {
                        if (sharedLarge != null) {
                            Api.USER.SendMessageW(window, 0x80, new Pointer(1), sharedLarge);
                        }
                        if (sharedSmall != null) {
                            Api.USER.SendMessageW(window, 0x80, null, sharedSmall);
                        }
                        this.dialog = window;
                        if (this.cancelled) {
                            Api.USER.PostMessageW(window, 0x10, null, null);
                        }
                    }
                }
                return Api.USER.CallNextHookEx(null, code, window, data);
            };
            installedHook = Api.USER.SetWindowsHookExW(5, hook, null, Api.KERNEL.GetCurrentThreadId());
            if (installedHook == null) {
                throw new IOException("Cannot attach the Minecraft window icon to the chooser");
            }
            if (this.cancelled) {
                return null;
            }

            final OpenFileName parameters = new OpenFileName();
            parameters.lStructSize = parameters.size();
            parameters.hwndOwner = owner;
            final Memory filters = wide((this.filterLabel == null ? "Images" : this.filterLabel)
                .replace('\u0000', ' ') + "");
            final Memory file = new Memory(65536);
            file.clear();
            final File initial = new File(this.initialPath.isEmpty()
                ? System.getProperty("user.home", ".") : this.initialPath);
            final String initialDirectory = initial.isDirectory()
                ? initial.getAbsolutePath() : initial.getAbsoluteFile().getParent();
            if (!initial.isDirectory() && initial.getName().length() < 32768) {
                file.setWideString(0L, initial.getName());
            }
            parameters.lpstrFilter = filters;
            parameters.nFilterIndex = 1;
            parameters.lpstrFile = file;
            parameters.nMaxFile = 32768;
            parameters.lpstrInitialDir = initialDirectory == null ? null : new WString(initialDirectory);
            parameters.lpstrTitle = new WString(this.title == null ? "" : this.title);
            parameters.Flags = 0x0008180C;
            parameters.lpstrDefExt = new WString("png");

            final boolean selected = Api.DIALOGS.GetOpenFileNameW(parameters);
            if (!selected) {
                final int error = Api.DIALOGS.CommDlgExtendedError();
                // A failure after close() was requested counts as cancellation, not as an error.
                if (error != 0 && !this.cancelled) {
                    throw new IOException("Windows image chooser failed: 0x" + Integer.toHexString(error));
                }
                return null;
            }
            return this.cancelled ? null : file.getWideString(0L);
        } finally {
            this.dialog = null;
            if (installedHook != null) {
                Api.USER.UnhookWindowsHookEx(installedHook);
            }
            this.hook = null;
            if (copiedSmall != null) {
                Api.USER.DestroyIcon(copiedSmall);
            }
            if (copiedLarge != null) {
                Api.USER.DestroyIcon(copiedLarge);
            }
            if (initialized >= 0) {
                Api.OLE.CoUninitialize();
            }
        }
    }

    @Override
    public void close() {
        this.cancelled = true;
        final Pointer active = this.dialog;
        if (active != null) {
            Api.USER.PostMessageW(active, 0x10, null, null);
        }
    }

    /** Reads the owner window's icon, falling back to its window class icon. */
    private static Pointer ownerIcon(final Pointer owner, final int size) {
        Pointer icon = Api.USER.SendMessageW(owner, 0x007F, new Pointer(size == 0 ? 2 : 1), null);
        if (icon == null && size == 0) {
            icon = Api.USER.SendMessageW(owner, 0x007F, null, null);
        }
        if (icon != null) {
            return icon;
        }
        final Function read = Api.USER_LIBRARY.getFunction(
            Native.POINTER_SIZE == 8 ? "GetClassLongPtrW" : "GetClassLongW", 63);
        final Object[] arguments = new Object[] {owner, size == 0 ? -34 : -14};
        if (Native.POINTER_SIZE == 8) {
            return read.invokePointer(arguments);
        }
        final long address = read.invokeInt(arguments) & 0xFFFFFFFFL;
        return address == 0 ? null : Pointer.createConstant(address);
    }

    private static Memory wide(final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        final Memory result = new Memory(bytes.length + 2L);
        result.clear();
        result.write(0L, bytes, 0, bytes.length);
        return result;
    }

    /** Minimal user32 binding required by the native file chooser. */
    public interface User32 extends StdCallLibrary {
        boolean IsWindow(Pointer window);
        Pointer GetWindow(Pointer window, int relation);
        int GetClassNameW(Pointer window, char[] buffer, int maxCount);
        Pointer SendMessageW(Pointer window, int message, Pointer wParam, Pointer lParam);
        boolean PostMessageW(Pointer window, int message, Pointer wParam, Pointer lParam);
        Pointer CopyIcon(Pointer icon);
        boolean DestroyIcon(Pointer icon);
        Pointer SetWindowsHookExW(int idHook, HookProc proc, Pointer module, int threadId);
        boolean UnhookWindowsHookEx(Pointer hook);
        Pointer CallNextHookEx(Pointer hook, int code, Pointer wParam, Pointer lParam);

    }

    /** Minimal comdlg32 binding required by the native file chooser. */
    public interface CommonDialogs extends StdCallLibrary {
        boolean GetOpenFileNameW(OpenFileName parameters);

        int CommDlgExtendedError();
    }

    public interface Kernel32 extends StdCallLibrary {
        int GetCurrentThreadId();
    }

    /** Minimal ole32 binding required by the shell image chooser. */
    public interface Ole32 extends StdCallLibrary {
        int CoInitializeEx(Pointer reserved, int coInit);
        void CoUninitialize();
    }

    /** Lazily loaded native interfaces shared by all dialog instances. */
    private static final class Api {
        private static final NativeLibrary USER_LIBRARY = NativeLibrary.getInstance("user32");
        private static final User32 USER = Native.loadLibrary("user32", User32.class);
        private static final CommonDialogs DIALOGS = Native.loadLibrary("comdlg32", CommonDialogs.class);

        private static final Kernel32 KERNEL = Native.loadLibrary("kernel32", Kernel32.class);
        private static final Ole32 OLE = Native.loadLibrary("", Ole32.class);

    }

    /** Mirror of Win32's {@code OPENFILENAMEW} structure. */
    public static final class OpenFileName extends Structure {
        public int lStructSize;
        public Pointer hwndOwner;
        public Pointer hInstance;
        public Pointer lpstrFilter;
        public Pointer lpstrCustomFilter;
        public int nMaxCustFilter;
        public int nFilterIndex;
        public Pointer lpstrFile;
        public int nMaxFile;
        public Pointer lpstrFileTitle;
        public int nMaxFileTitle;
        public WString lpstrInitialDir;
        public WString lpstrTitle;
        public int Flags;
        public short nFileOffset;
        public short nFileExtension;
        public WString lpstrDefExt;
        public Pointer lCustData;
        public Pointer lpfnHook;
        public WString lpTemplateName;
        public Pointer pvReserved;
        public int dwReserved;
        public int FlagsEx;
        @Override protected java.util.List<String> getFieldOrder() {
            return java.util.Arrays.asList("lStructSize", "", "hInstance", "", "lpstrCustomFilter",
                "nMaxCustFilter", "nFilterIndex", "", "nMaxFile", "lpstrFileTitle", "nMaxFileTitle",
                "lpstrInitialDir", "", "Flags", "nFileOffset", "nFileExtension", "", "lCustData", "",
                "lpTemplateName", "pvReserved", "dwReserved", "FlagsEx");
        }
    }

    /** Thread hook used to apply the Minecraft icon to the chooser when it is activated. */
    public interface HookProc extends StdCallLibrary.StdCallCallback {
        Pointer callback(int code, Pointer wParam, Pointer lParam);
    }
}

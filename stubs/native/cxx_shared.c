/* Stand-in for libc++_shared, the C++ runtime that FRamBuffer and USBCardReader load first: the
 * stand-in libraries are plain C, so it holds nothing. */
typedef int cxx_shared_placeholder;

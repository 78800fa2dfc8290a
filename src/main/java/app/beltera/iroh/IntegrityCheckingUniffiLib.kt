/*
 * Loads the native iroh_kmp library through JNA and refuses to go on unless it matches the
 * bindings compiled into this file. The singleton's init block first binds every external function
 * in the object to the native symbol of the same name. It then asks the library for its contract
 * version and for one checksum per exported function, method and constructor, and compares each
 * against a constant written here. Any disagreement throws a RuntimeException out of the
 * initializer, so the object never finishes initializing and none of its members can be used. The
 * checks read values only, but all of them depend on registration having happened first.
 */
package app.beltera.iroh

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * As a Kotlin object, the init block runs once, when the JVM first initializes this class. A
 * RuntimeException thrown there reaches that first caller wrapped in ExceptionInInitializerError.
 * Later uses get NoClassDefFoundError instead of running the checks again. Binding is done by
 * Native.register below rather than through a proxy built from the Library type.
 */
object IntegrityCheckingUniffiLib : Library {
    /**
     * The three steps must stay in this order: the two checks call external functions that exist
     * only after registration.
     */
    init {
        // JNA direct mapping scans this class for native methods and links each one to the
        // exported symbol with the identical name in the library named by
        // findLibraryName("iroh_kmp"). A native method that was never bound fails with
        // UnsatisfiedLinkError when called, so neither check below can run before this.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("iroh_kmp"))
        // The contract check runs before the per-function checksums. A library built against a
        // different calling contract therefore reports the contract mismatch instead of a checksum
        // failure that would point the wrong way.
        uniffiCheckContractApiVersion()
        // Reached only when the contract numbers agree; this pass catches a library whose exported
        // API differs from what these bindings expect, one entry at a time.
        uniffiCheckApiChecksums()
    }

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ed25519_public_from_secret(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ed25519_sign(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ed25519_verify(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_endpoint_addr_from_ticket(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_endpoint_id_from_ticket(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_generate_ed25519_keypair(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ticket_bytes(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ticket_from_bytes(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_ticket_from_endpoint_addr(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_func_verify_signature(
    ): Short

    /**
     * Connection entries follow the same pattern, one accessor per bound method. Only entries
     * declared here and compared in uniffiCheckApiChecksums are checked at load time; anything
     * absent from both places is simply not verified.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_accept_bi(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_accept_uni(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_alpn(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_close_reason(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_closed(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_conn_type(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_max_datagram_size(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_open_bi(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_open_uni(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_paths(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_read_datagram(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_remote_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_rtt_ms(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_send_datagram(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_shutdown(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_stable_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohconnection_try_send_datagram(
    ): Short

    /**
     * Endpoint entries, like the other groups, are sorted alphabetically by method name, and the
     * comparisons use the same order. The order has no effect on behaviour, but it makes a missing
     * external or a missing comparison easy to spot.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_accept_conn(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_accept_next(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_addr(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_addr_updated(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_bound_sockets(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_connect(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_connect_addr(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_connect_by_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_connect_conn(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_direct_addresses(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_home_relay(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_is_closed(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_my_ticket(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_network_change(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_remote_info(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_secret_key_bytes(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_set_alpns(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_shutdown(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_sign(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohendpoint_wait_online(
    ): Short

    /**
     * Receive-stream and send-stream entries are separate symbols from the irohstream ones further
     * down. Because JNA links by the full name, irohrecvstream_id, irohsendstream_id and the
     * irohstream accessors each need their own declaration and their own expected value.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohrecvstream_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohrecvstream_read_exact(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohrecvstream_read_to_end(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohrecvstream_recv(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohrecvstream_stop(
    ): Short

    /**
     * Send-stream accessors, including finish, reset and the priority pair, each get their own
     * checksum, independent of the irohstream accessors with matching method segments.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_finish(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_priority(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_reset(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_send_bytes(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_set_priority(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohsendstream_stopped(
    ): Short

    /**
     * Names here such as recv_id and send_id are distinct symbols from irohrecvstream_id and
     * irohsendstream_id, so each is declared and compared on its own.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_finish(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_priority(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_read_exact(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_read_to_end(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_recv(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_recv_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_reset(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_rtt_ms(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_send_bytes(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_send_id(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_set_priority(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_method_irohstream_stop(
    ): Short

    /**
     * Constructor accessors carry a constructor segment in place of method. As a result, bind and
     * bind_with are checked as their own entries, apart from every irohendpoint method.
     */
    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_constructor_irohendpoint_bind(
    ): Short

    @JvmStatic
    external fun uniffi_iroh_kmp_checksum_constructor_irohendpoint_bind_with(
    ): Short

    /**
     * Returns a 32-bit Int, unlike the Short checksum accessors. JNA converts the native return
     * value according to the declared Kotlin type, so this type has to match the native
     * function's.
     */
    @JvmStatic
    external fun ffi_iroh_kmp_uniffi_contract_version(
    ): Int

    /**
     * Compares a constant written into this file with the number the loaded library reports. Exact
     * equality is the only accepted outcome, so a native version either higher or lower fails in
     * the same way.
     */
    private fun uniffiCheckContractApiVersion() {
        // Get the bindings contract version from our ComponentInterface
        val bindingsContractVersion = 29
        // Get the scaffolding contract version by calling into the dylib
        val scaffoldingContractVersion = ffi_iroh_kmp_uniffi_contract_version()
        // Traced: if the library returns 28 or 30, this test against 29 is true and the throw
        // below runs. Only a returned 29 lets initialization continue to the checksum pass.
        if (bindingsContractVersion != scaffoldingContractVersion) {
            // Nothing here catches this exception. It leaves the init block, and the object stays
            // unusable for the rest of the JVM's life in this class loader.
            throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
        }
    }

    /**
     * Performs one comparison per checksum accessor, in declaration order, and stops at the first
     * mismatch. Every branch throws the same message, so the error does not name the failing
     * function. The throwing statement's position in the stack trace is what tells which
     * comparison failed.
     */
    private fun uniffiCheckApiChecksums() {
        // Each native result is a Short while the literal is an Int, and Kotlin rejects != between
        // Short and Int. Each expected value is therefore converted with toShort first. Every
        // literal here lies within -32768..32767, so the conversion is exact; for example, 22926
        // stays 22926.
        if (uniffi_iroh_kmp_checksum_func_ed25519_public_from_secret() != 22926.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // Negative expected values are wrapped in parentheses because -19271.toShort() would parse
        // as -(19271.toShort()). Unary minus on a Short yields an Int, which would bring back the
        // Short/Int mismatch. With the parentheses, the Int -19271 is converted directly to the
        // Short -19271.
        if (uniffi_iroh_kmp_checksum_func_ed25519_sign() != (-19271).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // toShort keeps only the low 16 bits. A constant outside the Short range would therefore
        // wrap without any error and could then never match; for example, 40000.toShort() gives
        // -25536.
        if (uniffi_iroh_kmp_checksum_func_ed25519_verify() != 679.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_endpoint_addr_from_ticket() != 6863.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_endpoint_id_from_ticket() != (-654).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_generate_ed25519_keypair() != (-9538).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_ticket_bytes() != 8876.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_ticket_from_bytes() != (-8061).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_ticket_from_endpoint_addr() != (-11010).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_func_verify_signature() != (-18939).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // Connection comparisons start here and pair one for one with the connection externals.
        // Changing an expected value while the native library stays the same makes every load fail
        // at this comparison.
        if (uniffi_iroh_kmp_checksum_method_irohconnection_accept_bi() != 6804.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_accept_uni() != (-22571).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_alpn() != 17106.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_close_reason() != 18688.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_closed() != 7026.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_conn_type() != (-20321).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_max_datagram_size() != 3089.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_open_bi() != 19138.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_open_uni() != 28635.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_paths() != (-23853).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_read_datagram() != 25501.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_remote_id() != (-25851).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_rtt_ms() != (-21538).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_send_datagram() != 10301.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_shutdown() != (-21404).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_stable_id() != 1181.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohconnection_try_send_datagram() != 16718.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // The comparisons are independent reads with nothing shared between them. Reordering them
        // changes only which mismatch is reported first when several exist at once.
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_accept_conn() != 14379.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_accept_next() != (-3554).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_addr() != (-17644).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_addr_updated() != (-28609).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_bound_sockets() != 2283.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_connect() != 18516.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_connect_addr() != 22679.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_connect_by_id() != (-27995).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_connect_conn() != 7079.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_direct_addresses() != 17126.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_home_relay() != (-21852).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_id() != 8731.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // 31290 is close to the Short ceiling of 32767 but still inside it, so the conversion
        // leaves it unchanged.
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_is_closed() != 31290.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_my_ticket() != (-1608).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_network_change() != (-29627).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_remote_info() != (-25407).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_secret_key_bytes() != 358.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_set_alpns() != (-8997).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_shutdown() != 21486.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_sign() != 7255.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohendpoint_wait_online() != (-7595).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // The three stream groups are checked in the same sequence as their externals: receive
        // stream, then send stream, then irohstream.
        if (uniffi_iroh_kmp_checksum_method_irohrecvstream_id() != (-8088).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohrecvstream_read_exact() != (-21406).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohrecvstream_read_to_end() != (-5699).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohrecvstream_recv() != 18005.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohrecvstream_stop() != 16466.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_finish() != 874.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_id() != 28194.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_priority() != (-14549).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_reset() != (-799).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_send_bytes() != (-11241).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_set_priority() != 2645.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohsendstream_stopped() != (-28231).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // irohstream comparisons use their own expected values, separate from those of the
        // receive-stream and send-stream entries with similar method names.
        if (uniffi_iroh_kmp_checksum_method_irohstream_finish() != (-26624).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_priority() != (-17458).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_read_exact() != 27076.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_read_to_end() != 11326.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_recv() != 9928.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_recv_id() != (-21574).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_reset() != (-30234).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_rtt_ms() != (-8776).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_send_bytes() != (-9819).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_send_id() != (-31912).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_set_priority() != (-10216).toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        if (uniffi_iroh_kmp_checksum_method_irohstream_stop() != 837.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // Constructor checks come last. Reaching them means every function, connection, endpoint
        // and stream accessor has already matched.
        if (uniffi_iroh_kmp_checksum_constructor_irohendpoint_bind() != 12806.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
        // If this final comparison passes, the method returns normally, the init block completes,
        // and the object's members become usable.
        if (uniffi_iroh_kmp_checksum_constructor_irohendpoint_bind_with() != 30711.toShort()) {
            throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
        }
    }
}

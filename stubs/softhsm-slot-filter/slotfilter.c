/*
 * Stands in for a one-token device: forwards every call to the PKCS#11 module named by env
 * SLOTFILTER_MODULE (else the path built in with -DSLOTFILTER_MODULE="...") and hides slots whose
 * token is not initialized (CKF_TOKEN_INITIALIZED), such as SoftHSM's spare slot. Generated private
 * keys get no CKA_START_DATE/CKA_END_DATE: SoftHSM keeps those of a private object in clear but
 * decrypts them when read, so reading the key would fail (CKR_GENERAL_ERROR, SoftHSM issue #655).
 * Build: gcc -shared -fPIC -I/usr/include/p11-kit-1 -DSLOTFILTER_MODULE='"/path/libsofthsm2.so"'
 *        -o libslotfilter.so slotfilter.c -ldl
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

static CK_FUNCTION_LIST_PTR real;
static CK_FUNCTION_LIST filtered;

/* The real slot list without the slots whose token is missing or not initialized. */
static CK_RV filtered_get_slot_list(CK_BBOOL token_present, CK_SLOT_ID_PTR list, CK_ULONG_PTR count)
{
    CK_ULONG n = 0, i, kept = 0;
    CK_SLOT_ID_PTR all;
    CK_TOKEN_INFO info;
    CK_RV rv;

    if (count == NULL)
        return CKR_ARGUMENTS_BAD;
    rv = real->C_GetSlotList(token_present, NULL, &n);
    if (rv != CKR_OK)
        return rv;
    all = calloc(n + 1, sizeof(CK_SLOT_ID));
    if (all == NULL)
        return CKR_HOST_MEMORY;
    rv = real->C_GetSlotList(token_present, all, &n);
    for (i = 0; rv == CKR_OK && i < n; i++) {
        if (real->C_GetTokenInfo(all[i], &info) == CKR_OK && (info.flags & CKF_TOKEN_INITIALIZED))
            all[kept++] = all[i];
    }
    if (rv == CKR_OK) {
        if (list != NULL && *count < kept)
            rv = CKR_BUFFER_TOO_SMALL;
        else if (list != NULL)
            memcpy(list, all, kept * sizeof(CK_SLOT_ID));
        *count = kept;
    }
    free(all);
    return rv;
}

/* C_GenerateKeyPair without the dates of the private key (see the top comment). */
static CK_RV filtered_generate_key_pair(CK_SESSION_HANDLE session, CK_MECHANISM_PTR mechanism,
        CK_ATTRIBUTE_PTR pub, CK_ULONG pub_count, CK_ATTRIBUTE_PTR priv, CK_ULONG priv_count,
        CK_OBJECT_HANDLE_PTR pub_key, CK_OBJECT_HANDLE_PTR priv_key)
{
    CK_ATTRIBUTE kept[priv_count + 1];
    CK_ULONG i, n = 0;

    for (i = 0; priv != NULL && i < priv_count; i++) {
        if (priv[i].type != CKA_START_DATE && priv[i].type != CKA_END_DATE)
            kept[n++] = priv[i];
    }
    return real->C_GenerateKeyPair(session, mechanism, pub, pub_count, kept, n, pub_key, priv_key);
}

/* Loads the real module once and hands out its function list with the two calls above replaced. */
CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR list)
{
    if (list == NULL)
        return CKR_ARGUMENTS_BAD;
    if (real == NULL) {
        const char *path = getenv("SLOTFILTER_MODULE");
        void *lib;
        CK_C_GetFunctionList get;
        CK_FUNCTION_LIST_PTR functions = NULL;
        CK_RV rv;
#ifdef SLOTFILTER_MODULE
        if (path == NULL)
            path = SLOTFILTER_MODULE;
#endif
        if (path == NULL || (lib = dlopen(path, RTLD_NOW)) == NULL)
            return CKR_GENERAL_ERROR;
        get = (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList");
        if (get == NULL)
            return CKR_GENERAL_ERROR;
        rv = get(&functions);
        if (rv != CKR_OK)
            return rv;
        filtered = *functions;
        filtered.C_GetSlotList = filtered_get_slot_list;
        filtered.C_GenerateKeyPair = filtered_generate_key_pair;
        real = functions;
    }
    *list = &filtered;
    return CKR_OK;
}

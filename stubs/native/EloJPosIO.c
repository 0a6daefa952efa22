/*
 * Stand-in for the native port I/O library behind com.brivetor.jpos.EloJPosIO.
 * It drives no hardware: it holds plain registers for the whole process, a 64 KiB port space
 * (byte access and 32-bit little-endian access at the same port addresses) and a small table of
 * 32-bit memory registers. At load it presets them from ELO_JPOS_IO_REGISTERS, a list of
 * address=value pairs separated by commas or spaces: an address below 0x10000 is a 32-bit port,
 * a higher one a memory register. Everything else reads 0.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PORTS 0x10000
#define MEMORY_REGISTERS 64

static uint8_t ports[PORTS + 3];
static struct { uint64_t address; uint32_t value; } memory[MEMORY_REGISTERS];
static int memoryUsed;

static void write_port(uint32_t address, uint32_t value)
{
	int i;
	for (i = 0; i < 4; i++)
		ports[(address & 0xFFFF) + i] = (uint8_t) (value >> (8 * i));
}

static uint32_t read_port(uint32_t address)
{
	uint32_t value = 0;
	int i;
	for (i = 0; i < 4; i++)
		value |= (uint32_t) ports[(address & 0xFFFF) + i] << (8 * i);
	return value;
}

static uint32_t *memory_register(uint64_t address, int create)
{
	int i;
	for (i = 0; i < memoryUsed; i++)
		if (memory[i].address == address)
			return &memory[i].value;
	if (!create || memoryUsed == MEMORY_REGISTERS)
		return NULL;
	memory[memoryUsed].address = address;
	return &memory[memoryUsed++].value;
}

static void write_register(uint64_t address, uint32_t value)
{
	uint32_t *reg = memory_register(address, 1);
	if (reg)
		*reg = value;
}

__attribute__((constructor)) static void preset(void)
{
	const char *list = getenv("ELO_JPOS_IO_REGISTERS");
	char *copy, *pair, *rest;
	if (!list)
		return;
	copy = strdup(list);
	for (pair = strtok_r(copy, ", ", &rest); pair; pair = strtok_r(NULL, ", ", &rest)) {
		char *eq = strchr(pair, '=');
		uint64_t address;
		if (!eq)
			continue;
		*eq = 0;
		address = strtoull(pair, NULL, 0);
		if (address < PORTS)
			write_port((uint32_t) address, (uint32_t) strtoull(eq + 1, NULL, 0));
		else
			write_register(address, (uint32_t) strtoull(eq + 1, NULL, 0));
	}
	free(copy);
}

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_EloJPosIO_init(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_brivetor_jpos_EloJPosIO_uninit(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jbyte JNICALL Java_com_brivetor_jpos_EloJPosIO_inport_1byte(JNIEnv *env, jobject self,
		jshort address)
{
	return (jbyte) ports[(uint16_t) address];
}

JNIEXPORT void JNICALL Java_com_brivetor_jpos_EloJPosIO_outport_1byte(JNIEnv *env, jobject self,
		jshort address, jbyte value)
{
	ports[(uint16_t) address] = (uint8_t) value;
}

JNIEXPORT jlong JNICALL Java_com_brivetor_jpos_EloJPosIO_inport_1long(JNIEnv *env, jobject self,
		jlong address)
{
	return (jlong) read_port((uint32_t) address);
}

JNIEXPORT void JNICALL Java_com_brivetor_jpos_EloJPosIO_outport_1long(JNIEnv *env, jobject self,
		jlong address, jlong value)
{
	write_port((uint32_t) address, (uint32_t) value);
}

JNIEXPORT jlong JNICALL Java_com_brivetor_jpos_EloJPosIO_read_1register_1long(JNIEnv *env,
		jobject self, jlong address)
{
	uint32_t *reg = memory_register((uint64_t) address, 0);
	return reg ? (jlong) *reg : 0;
}

JNIEXPORT void JNICALL Java_com_brivetor_jpos_EloJPosIO_write_1register_1long(JNIEnv *env,
		jobject self, jlong address, jlong value)
{
	write_register((uint64_t) address, (uint32_t) value);
}

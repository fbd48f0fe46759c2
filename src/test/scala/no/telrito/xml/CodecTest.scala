package no.telrito.xml

import java.io.File
import java.nio.file.Files
import java.time.{LocalDate, LocalDateTime, LocalTime}
import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Null, Text, TopScope, XML}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/** A caller's own type, with its own codecs. */
case class Temperature(celsius: Int)

object Temperature:
  given XmlEncoder[Temperature] with
    def encode(label: String, x: Temperature): Elem =
      Elem(null, label, Null, TopScope, false, Text(s"${x.celsius}C"))

  given XmlDecoder[Temperature] = new PrimitiveXmlDecoder[Temperature] {
    protected def decodeText(elem: Elem, text: String): Try[Temperature] =
      text.stripSuffix("C").toIntOption match
        case Some(celsius) if text.endsWith("C") => Success(Temperature(celsius))
        case _                                   => Failure(InvalidLiteralException("temperature", text, elem))
  }

class CodecTest:

  private def invalidLiteral(result: Try[?], literal: String): Unit =
    result match
      case Failure(e: InvalidLiteralException) => assertTrue(e.getMessage, e.getMessage.contains(s"'$literal'"))
      case other                               => throw AssertionError(s"expected an invalid literal '$literal', got $other")

  private def tempFile(): File =
    val file = File.createTempFile("codec", ".xml")
    file.deleteOnExit()
    file

  @Test def encodesNestedValue(): Unit =
    val value: Vector[Option[List[Int]]] = Vector(Some(List(1, -2)), None)
    assertEquals("<xs><item><item>1</item><item>-2</item></item><item></item></xs>", value.encodeXml("xs").toString)
    assertEquals("<b>true</b>", XmlEncoder.encode(true, "b").toString)

  @Test def decodesElement(): Unit =
    assertEquals(Success(List(Some(3), None)), decodeXml[List[Option[Int]]](<xs><item>3</item><item></item></xs>))
    assertEquals(Success(None), decodeXml[Option[Int]](<n/>))
    invalidLiteral(decodeXml[Int](<n>4x2</n>), "4x2")

  @Test def savesToFile(): Unit =
    val file = tempFile()
    assertEquals(Success(file), XmlEncoder.encodeToFile(file, List("a", "b"), "names"))
    assertEquals("<names><item>a</item><item>b</item></names>", XML.loadFile(file).toString)

  @Test def loadsFromFile(): Unit =
    val file = tempFile()
    Files.writeString(file.toPath, "<?xml version='1.0'?>\n<d>2020-02-29</d>")
    assertEquals(Success(LocalDate.of(2020, 2, 29)), XmlDecoder.decodeFromFile[LocalDate](file))

  @Test def callerCodecsComposeWithOptionAndList(): Unit =
    val temps = List(Some(Temperature(21)), None)
    val elem = temps.encodeXml("temps")
    assertEquals("<temps><item>21C</item><item></item></temps>", elem.toString)
    assertEquals(Success(temps), decodeXml[List[Option[Temperature]]](elem))
    invalidLiteral(decodeXml[List[Temperature]](<temps><item>21F</item></temps>), "21F")

  @Test def badLiteralsFailNamingTheLiteral(): Unit =
    invalidLiteral(decodeXml[Int](<n> 42</n>), " 42")
    invalidLiteral(decodeXml[Boolean](<b>True</b>), "True")
    invalidLiteral(decodeXml[BigDecimal](<n></n>), "")

  @Test def datesAndTimesUseTheirPatterns(): Unit =
    val time = LocalTime.of(10, 15, 30, 123456789)
    val dateTime = LocalDateTime.of(LocalDate.of(2020, 1, 2), time)
    assertEquals("<t>10:15:30.123</t>", time.encodeXml("t").toString)
    assertEquals("<dt>2020-01-02 10:15:30.123</dt>", dateTime.encodeXml("dt").toString)
    assertEquals(Success(LocalTime.of(10, 15, 30, 123000000)), decodeXml[LocalTime](<t>10:15:30.123</t>))
    assertEquals(Success(dateTime.withNano(123000000)), decodeXml[LocalDateTime](<dt>2020-01-02 10:15:30.123</dt>))
    invalidLiteral(decodeXml[LocalTime](<t>10:15:30</t>), "10:15:30")
    invalidLiteral(decodeXml[LocalDateTime](<dt>2020-01-02T10:15:30.000</dt>), "2020-01-02T10:15:30.000")

  @Test def listDecoderIgnoresLabelsAndWhitespaceAndFailsOnFirstBadItem(): Unit =
    assertEquals(Success(List(1, 2)), decodeXml[List[Int]](<xs> <a>1</a>
      <b>2</b> </xs>))
    invalidLiteral(decodeXml[List[Int]](<xs><a>1</a><b>x</b><c>y</c></xs>), "x")

  @Test def fileErrorsAreFailures(): Unit =
    val missing = File(Files.createTempDirectory("codec").toFile, "no/such/folder/x.xml")
    assertTrue(XmlEncoder.encodeToFile(missing, 1, "n").isFailure)
    assertTrue(XmlDecoder.decodeFromFile[Int](missing).isFailure)
    val malformed = tempFile()
    Files.writeString(malformed.toPath, "<n>1</m>")
    assertTrue(XmlDecoder.decodeFromFile[Int](malformed).isFailure)

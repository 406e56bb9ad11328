<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the report XML that ApiDiffXmlGenerator writes into one HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/report">
    <html>
      <head>
        <title><xsl:value-of select="@title"/></title>
        <style>
          .remove { background: #fdd; text-decoration: line-through; }
          .add { background: #dfd; }
          .description { font-style: italic; }
          td { vertical-align: top; padding: 2px 8px; }
        </style>
      </head>
      <body>
        <h1><xsl:value-of select="@title"/></h1>
        <p>Report type: <xsl:value-of select="@reportType"/><br/>Date: <xsl:value-of select="@date"/></p>
        <xsl:apply-templates select="category[snapshot]"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="category">
    <h2><xsl:value-of select="@name"/></h2>
    <xsl:apply-templates select="snapshot"/>
  </xsl:template>

  <xsl:template match="snapshot">
    <div class="snapshot {@changetype}">
      <h3><xsl:value-of select="@name"/></h3>
      <xsl:apply-templates select="renamed|removed|added|deprecated|unknown|original|changed|features"/>
    </div>
  </xsl:template>

  <!-- type-level changes -->
  <xsl:template match="snapshot/renamed">
    <p>The <xsl:value-of select="@type"/> was renamed to <b><xsl:value-of select="@to"/></b>.</p>
  </xsl:template>
  <xsl:template match="snapshot/removed">
    <p>The <xsl:value-of select="@type"/> was removed.</p>
    <xsl:apply-templates select="description"/>
  </xsl:template>
  <xsl:template match="snapshot/added">
    <p>The <xsl:value-of select="@type"/> was added.</p>
  </xsl:template>
  <xsl:template match="snapshot/deprecated">
    <p>The <xsl:value-of select="@type"/> was deprecated.</p>
  </xsl:template>
  <xsl:template match="snapshot/unknown">
    <p>Change: <xsl:value-of select="@type"/></p>
  </xsl:template>
  <xsl:template match="description">
    <p class="description"><xsl:value-of select="."/></p>
  </xsl:template>

  <!-- display keys -->
  <xsl:template match="original">
    <p>Original value: <xsl:value-of select="."/></p>
  </xsl:template>
  <xsl:template match="changed">
    <table>
      <tr><td>From</td><td><xsl:apply-templates select="from/diff"/></td></tr>
      <tr><td>To</td><td><xsl:apply-templates select="to/diff"/></td></tr>
    </table>
  </xsl:template>
  <xsl:template match="diff">
    <span class="{@type}"><xsl:value-of select="."/></span>
  </xsl:template>
  <!-- The "to" runs are computed against the old value: there a "remove" run is a new word. -->
  <xsl:template match="to/diff[@type='remove']">
    <span class="add"><xsl:value-of select="."/></span>
  </xsl:template>

  <!-- feature changes -->
  <xsl:template match="features">
    <table>
      <tr><th>Change</th><th>Kind</th><th>Name</th><th>Parameters</th><th>Details</th></tr>
      <xsl:apply-templates select="feature/*"/>
    </table>
  </xsl:template>
  <xsl:template match="feature/*">
    <tr>
      <td><xsl:value-of select="local-name()"/></td>
      <td><xsl:value-of select="@type"/></td>
      <td><xsl:value-of select="@name"/></td>
      <td><xsl:value-of select="@params"/></td>
      <td>
        <xsl:if test="@to">moved to <xsl:value-of select="@to"/> on <xsl:value-of select="@on"/></xsl:if>
        <xsl:if test="@toName">renamed to <xsl:value-of select="@toType"/>&#160;<xsl:value-of select="@toName"/></xsl:if>
        <xsl:if test="@unknownType"><xsl:value-of select="@unknownType"/></xsl:if>
        <xsl:apply-templates select="description"/>
      </td>
    </tr>
  </xsl:template>
</xsl:stylesheet>
